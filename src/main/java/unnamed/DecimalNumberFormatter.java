/*
 * Formats a number with the locale's grouping after truncating it to an int; for example, 1234.9
 * becomes 1234, which prints as "1,234" in English.
 */
package unnamed;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.Function;

public class DecimalNumberFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportDecimalNumberFormatter";

    private final Locale locale;

    public DecimalNumberFormatter(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String apply(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof Double) {
            // intValue truncates toward zero and clamps values beyond the int range to
            // Integer.MAX_VALUE or Integer.MIN_VALUE.
            return NumberFormat.getInstance(locale).format(((Double) value).intValue());
        } else {
            String text = value.toString();
            if (text.isEmpty()) {
                return "";
            }
            // Non-numeric text throws NumberFormatException.
            return NumberFormat.getInstance(locale).format(Double.valueOf(text).intValue());
        }
    }

}
