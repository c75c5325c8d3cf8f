/*
 * Converts timestamps between the log serializer's ISO format and display text. apply parses an
 * ISO timestamp and renders it in the locale's medium date-time style, or with a formatter passed
 * in directly. formatDateTime writes a LocalDateTime back in the ISO format.
 */
package unnamed;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.function.Function;

public class ReportDateFormatter implements Function<String,String> {

    public static final String FORMATTER_NAME = "ReportDateFormatter";

    private final DateTimeFormatter formatter;

    public ReportDateFormatter(Locale locale) {
       this(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale));
    }

    public ReportDateFormatter(DateTimeFormatter formatter) {
        this.formatter = formatter;
    }


    @Override
    public String apply(String dateTime) {
        return LocalDateTime.parse(dateTime, LogRecordJsonSerializer.ISO_TIMESTAMP_FORMAT).format(formatter);
    }

    public static String formatDateTime(LocalDateTime time) {
        return time.format(LogRecordJsonSerializer.ISO_TIMESTAMP_FORMAT);
    }
}
