package unnamed;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Formats the time between two instants for the proxy's expiry log lines.
 */
public final class ElapsedFormatter {

	private ElapsedFormatter() {
	}

	/**
	 * The time from start to end in milliseconds as "H:mm:ss.SSS"; a negative span counts as 0.
	 */
	public static String formatElapsed(long start, long end) {
		return DurationFormatUtils.formatDuration(Math.max(0L, end - start), "H:mm:ss.SSS");
	}
}
