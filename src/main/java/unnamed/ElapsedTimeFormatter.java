/*
 * Turns a number of seconds into H:mm:ss text; null or empty text gives "".
 */
package unnamed;

import java.util.function.Function;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class ElapsedTimeFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportElapsedTimeFormatter";

    @Override
    public String apply(Object value) {
        if (value == null || value.toString().isEmpty()) {
            return "";
        } else {
            double number = value instanceof Double ? (Double) value : Double.valueOf(value.toString());
            // The cast applies before the multiplication, so fractional seconds are dropped: 90.7
            // becomes 90, then 90000 ms, which prints as "0:01:30"; hours keep counting past 24.
            long milliseconds = (long) number * 1000;
            return DurationFormatUtils.formatDuration(milliseconds, "H:mm:ss");
        }
    }

}
