package unnamed;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Date and time helpers on epoch milliseconds, in the system time zone.
 */
public final class DateUtil {
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

	public static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;
	public static final String AM = TimeUtils.AM;

	/** The first day of the week of the default locale, e.g. "Sunday". */
	public static String defaultDayOfWeek() {
		return TimeUtils.DAY_NAMES[java.util.Calendar.getInstance().getFirstDayOfWeek() - 1];
	}

	private DateUtil() {
	}

	public static java.util.TimeZone getTimeZone() {
		return java.util.TimeZone.getDefault();
	}

	public static java.util.Date toDate(long millis) {
		return new java.util.Date(millis);
	}

	public static String format(java.util.Date date) {
		return format(date.getTime());
	}

	/**
	 * The name of a day's list update on its server: the month's folder, then the day
	 * (yyyyMM/yyyyMMdd).
	 */
	public static String formatCalendar(java.util.Calendar day) {
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMM'/'yyyyMMdd", java.util.Locale.ENGLISH);
		format.setTimeZone(day.getTimeZone());
		return format.format(day.getTime());
	}

	/** The start of the local calendar day of a time, in epoch milliseconds. */
	public static long truncateToDay(long millis) {
		return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
				.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * The local calendar day of a time, as a day count since 1970-01-01.
	 */
	public static long dayOf(long millis) {
		return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
	}

	/** The current date and time as formatDateTime writes it. */
	public static String currentTimeString() {
		return formatDateTime(now());
	}

	public static long currentTimeMillis() {
		return now();
	}

	/**
	 * The number of calendar days from the first date to the second.
	 */
	public static long daysBetween(java.util.Calendar from, java.util.Calendar to) {
		return dateDifference(from.getTimeInMillis(), to.getTimeInMillis());
	}

	/**
	 * The number of calendar days from the day of the first time to the day of the second.
	 */
	public static long dateDifference(long from, long to) {
		return dayOf(to) - dayOf(from);
	}

	/**
	 * A time on the current day is cut to the present, so nothing after now is asked for.
	 */
	public static long adjustForToday(long millis) {
		return Math.min(millis, now());
	}

	/**
	 * The current time as digits down to milliseconds, e.g. 20260102103000123.
	 */
	public static String timestamp() {
		return LocalDateTime.now().format(TIMESTAMP);
	}

	/**
	 * E.g. "2026-01-02 10:30:00".
	 */
	public static String format(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(DATE_TIME);
	}

	public static String formatDateTime(long millis) {
		return format(millis);
	}

	public static int getYear(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getYear();
	}

	/** The month, 1 for January. */
	public static int getMonth(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getMonthValue();
	}

	public static int getDay(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getDayOfMonth();
	}

	/** The local midnight of a date written as formatDate writes it ("01/02/2026"); -1 if it can't be read. */
	public static long parseDate(String text) {
		try {
			return java.time.LocalDate.parse(text, DateTimeFormatter.ofPattern("MM/dd/yyyy")).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (java.time.format.DateTimeParseException e) {
			return -1L;
		}
	}

	/** The time of day with milliseconds, e.g. "10:30:00.123". */
	public static String formatTime(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"));
	}

	/**
	 * The opening of a common log format date, in UTC: "[02/Jan/2026:10:30:00"; the log line
	 * closes it with " +0000]".
	 */
	public static String formatClfDate(long millis) {
		return Instant.ofEpochMilli(millis).atZone(java.time.ZoneOffset.UTC)
				.format(DateTimeFormatter.ofPattern("'['dd/MMM/yyyy:HH:mm:ss", java.util.Locale.ENGLISH));
	}

	/** The current time in epoch milliseconds. */
	public static long getCurrentDate() {
		return System.currentTimeMillis();
	}

	/** The local date of a time, e.g. "01/02/2026". */
	public static String formatDate(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
	}
}
