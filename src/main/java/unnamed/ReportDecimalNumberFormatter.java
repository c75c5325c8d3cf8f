/*
 * Formats numeric text with the locale's number format. Null or empty input gives an empty string.
 */
package unnamed;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.Function;

/**
 * Formats numbers.
 */
public class ReportDecimalNumberFormatter implements Function<String,String> {


    public static final String FORMATTER_NAME = "ReportDecimalNumberFormatter";

    private final Locale locale;

    public ReportDecimalNumberFormatter(Locale locale) {
        this.locale = locale;
    }
    @Override
    public String apply(String num) {
        // The value is truncated toward zero to an int before formatting, so "12.9" prints as 12.
        return (null == num || num.isEmpty())
                ? "" : NumberFormat.getInstance(locale).format(Double.valueOf(num).intValue());
    }

}
