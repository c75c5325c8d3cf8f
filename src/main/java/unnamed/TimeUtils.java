package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times of the server: calendar fields, text forms, and the relative timeframes of the console
 * ("7-D", "1-W", "2-M", "1-Y": a count and D, W, M or Y).
 */
public final class TimeUtils
{
	public static final String AM = "AM";
	public static final String PM = "PM";
	/** Suffix of a start time in {@link #parseDate(String)} text: the time is before noon. */
	public static final String START_TIME_SUFFIX = AM;
	/** Suffix of an end time in {@link #parseDate(String)} text: the time is after noon. */
	public static final String END_TIME_SUFFIX = PM;
	public static final long oneHour = 60L * 60L * 1000L;
	public static final long hourMillis = oneHour;

	private TimeUtils()
	{
	}

	public static long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	public static long currentTime()
	{
		return System.currentTimeMillis();
	}

	/** The time of the next run of a task that runs every interval milliseconds, counted from now. */
	public static long nextRunTime(long interval)
	{
		return currentTime() + interval;
	}

	public static long getNow()
	{
		return System.currentTimeMillis();
	}

	private static Calendar calendar(long millis)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	public static final long MS_PER_MINUTE = 60L * 1000L;
	public static final long MS_PER_HOUR = oneHour;
	/** The day names by getDayOfWeek, Sunday first. */
	public static final String[] DAY_NAMES = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	public static long now()
	{
		return System.currentTimeMillis();
	}

	public static int getMinute(long millis)
	{
		return calendar(millis).get(Calendar.MINUTE);
	}

	/** The day of the week, 0 for Sunday. */
	public static int getDayOfWeek(long millis)
	{
		return calendar(millis).get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	public static int getYear(long millis)
	{
		return calendar(millis).get(Calendar.YEAR);
	}

	/** The month, 1 for January. */
	public static int getMonth(long millis)
	{
		return calendar(millis).get(Calendar.MONTH) + 1;
	}

	public static int getDayOfMonth(long millis)
	{
		return calendar(millis).get(Calendar.DAY_OF_MONTH);
	}

	public static int getHour(long millis)
	{
		return calendar(millis).get(Calendar.HOUR_OF_DAY);
	}

	public static int getHourOfDay(long millis)
	{
		return getHour(millis);
	}

	public static int getCurrentHour()
	{
		return getHour(System.currentTimeMillis());
	}

	/** The current year: no logfile time is later. */
	public static long getLatestTime()
	{
		return getYear(System.currentTimeMillis());
	}

	/** A time as text dd:MMM:yyyy:hh:mm:ss:AM (or PM); -1 when it can't be read. */
	public static long parseDate(String text)
	{
		SimpleDateFormat format = new SimpleDateFormat("dd:MMM:yyyy:hh:mm:ss:a", Locale.ENGLISH);
		try {
			return format.parse(text).getTime();
		} catch (ParseException e) {
			return -1L;
		}
	}

	/**
	 * The start of a timeframe that ends now: "7-D" is seven days ago. "all" and text that can't
	 * be read give 0, the start of all time.
	 */
	public static long parseTimeframe(String timeframe)
	{
		int dash = timeframe == null ? -1 : timeframe.indexOf('-');
		if (dash <= 0 || dash == timeframe.length() - 1) {
			return 0L;
		}
		int count = IntParser.parseInt(-1, timeframe.substring(0, dash).trim());
		if (count < 0) {
			return 0L;
		}
		Calendar c = Calendar.getInstance();
		switch (Character.toUpperCase(timeframe.charAt(dash + 1))) {
			case 'D':
				c.add(Calendar.DAY_OF_MONTH, -count);
				break;
			case 'W':
				c.add(Calendar.WEEK_OF_YEAR, -count);
				break;
			case 'M':
				c.add(Calendar.MONTH, -count);
				break;
			case 'Y':
				c.add(Calendar.YEAR, -count);
				break;
			default:
				return 0L;
		}
		return c.getTimeInMillis();
	}

	public static long getCutoffTime(String timeframe)
	{
		return parseTimeframe(timeframe);
	}

	/** "1st", "2nd", "3rd", "4th" ... "11th", "12th", "13th", "21st". */
	public static String toOrdinal(int n)
	{
		int lastTwo = n % 100;
		String suffix;
		if (lastTwo >= 11 && lastTwo <= 13) {
			suffix = "th";
		} else if (n % 10 == 1) {
			suffix = "st";
		} else if (n % 10 == 2) {
			suffix = "nd";
		} else if (n % 10 == 3) {
			suffix = "rd";
		} else {
			suffix = "th";
		}
		return n + suffix;
	}

	/** A time in GMT read as if it were local: shifted by the local offset at that time. */
	public static long gmtToLocal(long gmtMillis)
	{
		return gmtMillis + TimeZone.getDefault().getOffset(gmtMillis);
	}

	public static String format(long millis)
	{
		return formatDateTime(millis);
	}

	public static String formatDateTime(long millis)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(millis));
	}

	public static String formatTime(long millis)
	{
		return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date(millis));
	}

	/** A time in the common log form, as 10/Oct/2000:13:55:36. */
	public static String formatTimestamp(long millis)
	{
		return formatTimestamp(millis, Locale.ENGLISH);
	}

	public static String formatTimestamp(long millis, Locale locale)
	{
		return new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss", locale).format(new Date(millis));
	}

	/** E.g. "20260102103000", for file name suffixes. */
	public static String compactTimestamp(long millis)
	{
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date(millis));
	}

	/**
	 * The last millisecond of the day before the given time: a daily import takes whole days.
	 */
	public static long stopTimeFor(long millis)
	{
		Calendar c = calendar(millis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() - 1;
	}

	/**
	 * The import window of a daily import: from the start of all logfile time up to the end of
	 * yesterday, as [start, stop].
	 */
	public static java.util.List<Long> getTimeBounds()
	{
		return java.util.Arrays.asList(parseDate("01:Jan:1980:12:00:00:" + START_TIME_SUFFIX), stopTimeFor(currentTimeMillis()));
	}

	/**
	 * The import window of an hourly import: up to the present moment, as [start, stop].
	 */
	public static java.util.List<Long> getRollingTimeBounds()
	{
		return java.util.Arrays.asList(parseDate("01:Jan:1980:12:00:00:" + START_TIME_SUFFIX), currentTimeMillis());
	}
}
