/*
 * Turns a byte count given as text into a readable size. It uses the largest unit whose value
 * exceeds one and the locale's number format with at most two decimals.
 */
package unnamed;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.function.Function;

public class ReportByteFormatter implements
        Function<String, String> {

    public static final String FORMATTER_NAME = "ReportByteFormatter";

    private final Locale locale;

    public ReportByteFormatter(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String apply(String val) {
        return formatBytes(Double.valueOf(val), locale);
    }

    public static String formatBytes(double bytes, Locale locale) {
        double value = bytes;

        // Calculate
        double kb = value / 1024;
        double mb = kb / 1024;
        double gb = mb / 1024;
        double tb = gb / 1024;
        DecimalFormat f = (DecimalFormat) DecimalFormat.getInstance(locale);
        f.applyPattern("#.##");

        String result;
        // Strict greater-than picks the unit. For example, 1536 bytes gives kb 1.5 and prints "1.5
        // KB" in an English locale. Exactly 1024 bytes gives kb 1, which is not above one, so it
        // prints "1024 B".
        if (tb > 1) {
            result = f.format(tb).concat(" TB");
        } else if (gb > 1) {
            result = f.format(gb).concat(" GB");
        } else if (mb > 1) {
            result = f.format(mb).concat(" MB");
        } else if (kb > 1) {
            result = f.format(kb).concat(" KB");
        } else {
            result = f.format(value).concat(" B");
        }

        return result;
    }
}
