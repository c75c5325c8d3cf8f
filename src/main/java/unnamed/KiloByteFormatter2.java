/*
 * Formats a kilobyte count as a readable size in the largest binary unit whose value exceeds one,
 * using the locale's decimal symbols and at most two decimal places.
 */
package unnamed;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.function.Function;

public class KiloByteFormatter2 implements Function<String, String> {

    public static final String formatName = "ReportKiloByteFormatter";
    private final Locale locale;

    public KiloByteFormatter2(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String apply(String unformattedValue) {
        // An empty string yields an empty string; a non-numeric value makes Double.valueOf throw
        // NumberFormatException.
        if (unformattedValue.isEmpty()) {
            return "";
        } else {
            return formatKiloBytes(Double.valueOf(unformattedValue), locale);
        }
    }

    public static String formatKiloBytes(double value, Locale locale) {
        double kb = value;
        double mb = kb / 1024;
        double gb = mb / 1024;
        double tb = gb / 1024;

        String rvalue;
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(locale);
        df.applyPattern("#.##");

        // The strict greater-than keeps an exact unit boundary in the smaller unit: 1024 gives
        // "1024 KB", while 1536 gives mb 1.5 and so "1.5 MB".
        if (tb > 1) {
            rvalue = df.format(tb).concat(" TB");
        } else if (gb > 1) {
            rvalue = df.format(gb).concat(" GB");
        } else if (mb > 1) {
            rvalue = df.format(mb).concat(" MB");
        } else {
            rvalue = df.format(kb).concat(" KB");
        }
        return rvalue;
    }
}
