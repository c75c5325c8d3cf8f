package unnamed;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Database pool constants and helpers.
 */
public final class DbUtil
{
	/** A connection held longer than this (milliseconds) is taken back by the pool's cleaner. */
	public static final long connectionTimeout = 30L * 60L * 1000L;

	private static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneId.systemDefault());

	private DbUtil()
	{
	}

	/** A time in milliseconds as local date and time. */
	public static String formatTime(long millis)
	{
		return timeFormat.format(Instant.ofEpochMilli(millis));
	}
}
