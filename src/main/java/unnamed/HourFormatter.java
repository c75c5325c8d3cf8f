/*
 * Turns an hour-of-day number into a 12-hour clock label, so "14" becomes "2 PM", and leaves any
 * value that isn't purely digits unchanged.
 */
package unnamed;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class HourFormatter implements Function<String, String> {

    public static final String formatName = "ReportHourFormatter";
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("h a");
    private final Predicate<String> digitsOnly = Pattern.compile("\\A[0-9]+\\z").asPredicate();

    @Override
    public String apply(String unformattedValue) {
        String result = unformattedValue;
        if (digitsOnly.test(unformattedValue)) {
            // Only the hour field of the current date-time matters to the pattern. Values above 23
            // make withHour throw DateTimeException, and digit strings too long for an int make
            // parseInt throw.
            result = LocalDateTime.now().withHour(Integer.parseInt(unformattedValue)).format(timeFormatter);
        }
        return result;
    }
}
