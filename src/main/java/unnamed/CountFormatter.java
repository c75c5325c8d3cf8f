/*
 * Formats a count through DecimalNumberFormatter with the given locale and appends ")", so a
 * formatted value X is shown as X).
 */
package unnamed;

import java.util.Locale;

/**
 * Provides a string representation for the given number of entries per category.
 * <p>
 * Appends a closing parenthesis to the formatted number.
 *
 *
 */
public class CountFormatter extends DecimalNumberFormatter {

    public static final String FORMATTER_NAME = "ReportCountFormatter";

    /**
     * Creates the formatter with the given locale.
     *
     * @param locale the locale used for formatting the number.
     */
    public CountFormatter(Locale locale) {
        super(locale);
    }

    /**
     * Adds a closing parenthesis to the given count string representation.
     *
     * @param count the count.
     * @return the string representation.
     */
    @Override
    public String apply(Object count) {
        String result = super.apply(count);
        // An empty result from the base formatter stays empty rather than becoming a lone ")".
        return result + (result.isEmpty() ? "": ")");
    }
}
