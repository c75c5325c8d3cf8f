/*
 * Translates a category name for the given locale. The name is wrapped as a report label, serving
 * as both its text and its key under the category keyword, and that label is resolved through
 * ReportUtilities.
 */
package unnamed;

import java.util.Locale;
import java.util.function.Function;

import wc.reporter.reports.components.ReportLabel;

public class LocalizedCategoryFormatter2 implements Function<String, String> {

    public static final String formatName = "ReportLocalizedCategoryFormatter";
    private final static String categoryKeyword = "propCategoryNamesReports";

    private final Locale locale;

    public LocalizedCategoryFormatter2(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String apply(String unformattedValue) {
        return ReportUtilities.resolveLocalizedLabel(new ReportLabel(unformattedValue, unformattedValue, categoryKeyword), locale);
    }
}
