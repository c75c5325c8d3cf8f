/*
 * Converts timestamp text in the ISO_TIMESTAMP_FORMAT of LogRecordJsonSerializer into a localized
 * medium date-time. formatTime does the reverse, turning a LocalDateTime into that ISO text, so
 * its output is valid input for apply.
 */
package unnamed;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.function.Function;

public class DateFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportDateFormatter";

    private final DateTimeFormatter formatter;

    public DateFormatter(Locale locale) {
        // Uses the medium date and time style of the given locale.
        this(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale));
    }

    public DateFormatter(final DateTimeFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public String apply(Object value) {
        if (value == null || value.toString().isEmpty()) {
            return "";
        } else {
            // The text is parsed with no zone, and anything that does not match the ISO pattern
            // throws DateTimeParseException.
            return LocalDateTime.parse(value.toString(), LogRecordJsonSerializer.ISO_TIMESTAMP_FORMAT).format(formatter);
        }
    }

    public static String formatTime(LocalDateTime dataTime) {
        return dataTime.format(LogRecordJsonSerializer.ISO_TIMESTAMP_FORMAT);
    }

}
