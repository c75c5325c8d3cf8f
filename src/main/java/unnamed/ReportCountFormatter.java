/*
 * Formats a count as a locale whole number, like its parent, and appends ")" unless the result is
 * empty. For example, "1234" becomes "1,234)" in English.
 */
package unnamed;

import java.util.Locale;

public class ReportCountFormatter extends ReportDecimalNumberFormatter {

    public static final String FORMATTER_NAME = "ReportCountFormatter";

    public ReportCountFormatter(Locale locale) {
        super(locale);
    }

    @Override
    public String apply(String val) {
        final String result = super.apply(val);
        return result + (result.isEmpty() ? "" : ")");
    }
}
