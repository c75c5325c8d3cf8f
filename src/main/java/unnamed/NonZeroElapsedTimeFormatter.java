/*
 * Renders a count of seconds as an hours:minutes:seconds string, and returns an empty string for
 * zero, negative, null or empty values.
 */
package unnamed;

import java.util.function.Function;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Convert number of seconds to a more readable value (hours:minute:seconds) if the unformatted value is non-zero.
 */
public class NonZeroElapsedTimeFormatter implements Function<String,String>{

    public static final String formatName = "ReportNonZeroElapsedTimeFormatter";
    
    /**
     * Perform seconds formatting for an integer value formatted as a string.
     * If the given string is empty or null or zero then return an empty string.
     */
    @Override
    public String apply(String unformattedValue) {
        if (unformattedValue != null && !unformattedValue.isEmpty()) {
            // Fractions are truncated, so "90.7" becomes 90 seconds and then "0:01:30"; a
            // non-numeric string makes Double.valueOf throw NumberFormatException.
            Long secondsValue = Double.valueOf(unformattedValue).longValue();
            if(secondsValue > 0) {
                // Hours do not wrap at a day, so 90000 seconds gives "25:00:00".
                return DurationFormatUtils.formatDuration(secondsValue * 1000L, "H:mm:ss");
            }
        }
        return "";
    }
    
}
