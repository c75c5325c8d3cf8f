package unnamed;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates of licence keys and status texts, in the server's time zone and locale.
 */
public final class DateHelper
{
	public static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

	private DateHelper()
	{
	}

	public static long currentTime()
	{
		return System.currentTimeMillis();
	}

	/** A date in the short form of the locale, as 12/31/24. */
	public static String formatDate(long millis)
	{
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(millis));
	}

	/** A date in the long form of the locale, as December 31, 2024. */
	public static String formatDateLong(long millis)
	{
		return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(millis));
	}

	/** An expiry time with date and time of day. */
	public static String formatExpiry(long millis)
	{
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(new Date(millis));
	}

	public static Date today()
	{
		return new Date();
	}

	public static int getYear(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR);
	}
}
