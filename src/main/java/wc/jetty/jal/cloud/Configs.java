/*
 * Static helpers that format dates and times as English text and tidy whitespace in input strings.
 * Overloads that take long epoch milliseconds use SimpleDateFormat in the JVM's default time zone,
 * while the java.time overloads take their zone from the argument or an explicit ZoneId. Each call
 * builds a new formatter.
 */
package wc.jetty.jal.cloud;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

public class Configs {
    private static String CURRENT_CLASS_NAME = "Configs";

    /**
     * The accessor must carry both date and time-of-day fields; a LocalDate alone fails because
     * the pattern needs hours and minutes.
     */
    public static String formatDateTime(TemporalAccessor date) {
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM dd, yyyy hh:mm a", Locale.ENGLISH);
        return fmt.format(date);
    }

    public static String formateDateTime(long timestamp) {
        DateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm aa", Locale.ENGLISH);
        return sdf.format(timestamp);
    }

    public static String formatReportDateTime(long timestamp, ZoneId id) {
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM dd, hh:mm:ss a", Locale.ENGLISH);
        return fmt.format(Instant.ofEpochMilli(timestamp).atZone(id));
    }

    /**
     * Uses an unpadded day ("d") where the ZoneId overload uses "dd", so day 5 is written "5"
     * rather than "05".
     */
    public static String formatReportDateTime(long timestamp) {
        DateFormat sdf = new SimpleDateFormat("MMM d, hh:mm:ss aaa", Locale.ENGLISH);
        return sdf.format(timestamp);
    }

    public static String formatReportDateTime(LocalDateTime date) {
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MMM d, hh:mm:ss a", Locale.ENGLISH);
        return fmt.format(date);
    }

    public static String formateDate(long timestamp) {
        DateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        return sdf.format(timestamp);
    }

    public static String formateTime(long timestamp) {
        DateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
        return sdf.format(timestamp);
    }

    /**
     * Trims both ends and turns each run of two or more whitespace characters into one space, so "
     * a   b  " becomes "a b". A single tab between words is kept as a tab.
     */
    public static String cleanseInputParameter(String param) {
        //remove leading and trailing whitespace and replace multiple whitespaces with a single one
        if (null == param) {
            return null;
        }
        return param.trim().
                replaceAll("\\s{2,}", " ");
    }
}
