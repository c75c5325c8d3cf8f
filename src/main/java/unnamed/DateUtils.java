package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of the server: its time zone, day lengths, and the text forms of dates in logs and of the
 * list updates' names.
 */
public final class DateUtils {
	public static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	private DateUtils() {
	}

	public static TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	public static Date toDate(long millis) {
		return new Date(millis);
	}

	/** The start of the day of a time, in the server's time zone. */
	public static long truncateToDay(long millis) {
		java.util.Calendar day = java.util.Calendar.getInstance(getTimeZone());
		day.setTimeInMillis(millis);
		day.set(java.util.Calendar.HOUR_OF_DAY, 0);
		day.set(java.util.Calendar.MINUTE, 0);
		day.set(java.util.Calendar.SECOND, 0);
		day.set(java.util.Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	/**
	 * A day as yyyy-MM-dd in the server's time zone.
	 */
	public static String formatDate(long millis) {
		return pattern("yyyy-MM-dd").format(new Date(millis));
	}

	public static String format(Date date) {
		return pattern("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * The name of a day's list update on its server: the month's folder, then the day
	 * (yyyyMM/yyyyMMdd).
	 */
	public static String formatCalendar(Calendar day) {
		return pattern("yyyyMM'/'yyyyMMdd").format(day.getTime());
	}

	private static SimpleDateFormat pattern(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setTimeZone(getTimeZone());
		return format;
	}
}
