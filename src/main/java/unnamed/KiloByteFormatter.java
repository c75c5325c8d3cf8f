/*
 * Formats a kilobyte count as KB, MB, GB or TB with at most two decimals, using the locale's
 * decimal separator; null or empty text gives "".
 */
package unnamed;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.function.Function;

public class KiloByteFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportKiloByteFormatter";

    private final Locale locale;

    public KiloByteFormatter(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String apply(Object value) {
        if (value == null || value.toString().isEmpty()) {
            return "";
        } else {
            // Text that is not numeric throws NumberFormatException.
            double number = value instanceof Double ? (double) value : Double.valueOf(value.toString());
            return formatKiloBytes(number, locale);
        }
    }

    //this will convert any number sent to kb, mb, gb or tb
    public static String formatKiloBytes(double kiloBytes, Locale locale) {
        double newkb = kiloBytes;
        double mb = newkb / 1024;
        double gb = mb / 1024;
        double tb = gb / 1024;

        String returnValue = null;
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(locale);
        // The pattern "#.##" drops trailing zeros and has no grouping, so 2.50 prints as "2.5".
        decimalFormat.applyPattern("#.##");

        // Each test is strictly greater than 1, so exactly 1024 KB prints as "1024 KB", while 1536
        // KB gives mb = 1.5 and prints as "1.5 MB".
        if (tb > 1) {
            returnValue = decimalFormat.format(tb).concat(" TB");
        } else if (gb > 1) {
            returnValue = decimalFormat.format(gb).concat(" GB");
        } else if (mb > 1) {
            returnValue = decimalFormat.format(mb).concat(" MB");
        } else {
            returnValue = decimalFormat.format(newkb).concat(" KB");
        }
        return returnValue;
    }

}
