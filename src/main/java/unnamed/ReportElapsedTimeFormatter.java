/*
 * Formats a duration given in seconds, possibly fractional, as hours, minutes and seconds. For
 * example, "3725.6" truncates to 3725 s and prints "1:02:05".
 */
package unnamed;

import java.util.function.Function;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class ReportElapsedTimeFormatter implements
        Function<String, String> {

    public static final String FORMATTER_NAME = "ReportElapsedTimeFormatter";

    @Override
    public String apply(String txt) {
        return  DurationFormatUtils.formatDuration(
              Double.valueOf(txt).longValue() * 1000, "H:mm:ss");
    }
}
