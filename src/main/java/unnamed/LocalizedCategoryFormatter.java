/*
 * Translates a category name for reports by wrapping it in a ReportLabel with a fixed bundle key
 * and resolving it through ReportUtilities with the locale given at construction.
 */
package unnamed;

import java.util.Locale;
import java.util.function.Function;

import wc.reporter.reports.components.ReportLabel;

/**
 * Provides a localized name for a category for a report.
 *
 *
 */
public class LocalizedCategoryFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportLocalizedCategoryFormatter";
    private static final String bundleKey = "propCategoryNamesReports";
    private final Locale locale;

    /**
     * Creates the formatter.
     *
     * @param locale the default locale.
     */
    public LocalizedCategoryFormatter(final Locale locale) {
        this.locale = locale;
    }

    /**
     * Provides the localized name for the category.
     *
     * @param categoryName the original category name.
     * @return the localized category name.
     */
    @Override
    public String apply(Object categoryName) {
        // The category's string form is passed as both of the first two ReportLabel arguments; a
        // null category throws NullPointerException before resolution.
        return ReportUtilities.resolveLocalizedLabel(
                new ReportLabel(categoryName.toString(), categoryName.toString(), bundleKey),
                locale
        );
    }
}
