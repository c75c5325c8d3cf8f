/*
 * Formats a byte count as a size string. apply accepts a Double or anything whose text parses as a
 * double, and returns an empty string for null or empty input. It hands the number to the static
 * formatBytes, which picks the unit and formats with the instance's locale.
 */
package unnamed;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.function.Function;

/**
 * Provides a string representation for the given number of bytes with up to two decimal places.
 *
 * <p>
 * The largest unit (TB, GB, MB, KB) in which the value is greater than 1 is used, otherwise B.
 */
public class ByteFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportByteFormatter";
    private final Locale locale;

    /**
     * Provides formatting for byte sizes.
     *
     * @param locale the desired locale
     */
    public ByteFormatter(Locale locale) {
        this.locale = locale;
    }

    /**
     * Returns a string value of the given bytes using the next larger unit of measurement.
     *
     * @param byteCount number of bytes.
     * @return the transformed string.
     */
    @Override
    public String apply(Object byteCount) {
        if (byteCount == null || byteCount.toString().isEmpty()) {
            return "";
        }
        // Non-Double values go through their string form, so text like "12x" throws
        // NumberFormatException.
        double bytes = (byteCount) instanceof Double ? (double) byteCount : Double.valueOf(byteCount.toString());
        return formatBytes(bytes, locale);
    }

    public static String formatBytes(double bytes, final Locale locale) {
        double kiloBytes = (bytes / 1024);
        double megaBytes = (kiloBytes / 1024);
        double gigaBytes = (megaBytes / 1024);
        double teraBytes = (gigaBytes / 1024);
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(locale);
        // The pattern "#.##" keeps at most two decimals and drops trailing zeros, while the locale
        // supplies the decimal separator.
        df.applyPattern("#.##");
        final String result;
        // Each test is strictly greater than 1, so exactly 1024 bytes stays "1024 B" while 1536
        // gives kiloBytes 1.5 and "1.5 KB". Negative counts always fall to the bytes branch.
        if (teraBytes > 1) {
            result = df.format(teraBytes).concat(" TB");
        } else if (gigaBytes > 1) {
            result = df.format(gigaBytes).concat(" GB");
        } else if (megaBytes > 1) {
            result = df.format(megaBytes).concat(" MB");
        } else if (kiloBytes > 1) {
            result = df.format(kiloBytes).concat(" KB");
        } else {
            result = df.format(bytes).concat(" B");
        }
        return result;
    }

}
