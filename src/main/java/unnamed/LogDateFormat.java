package unnamed;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Date and time text for the product's log file names (yyyyMMdd, HHmmss) and profile lines.
 */
public final class LogDateFormat {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
	private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

	private LogDateFormat() {
	}

	/** The time of day that a profile line is written, to the millisecond. */
	public static String getSourceId() {
		return LocalDateTime.now().format(LINE_TIME);
	}

	public static String getDateStamp() {
		return LocalDateTime.now().format(DATE);
	}

	public static String getTimeStamp() {
		return LocalDateTime.now().format(TIME);
	}

	/** Today's date as it appears in daily log file names. */
	public static String getCurrentDate() {
		return getDateStamp();
	}

	/** The local date of the time as it appears in daily log file names. */
	public static String formatDate(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(DATE);
	}
}
