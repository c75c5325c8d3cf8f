package unnamed;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Writes a duration in milliseconds as hours, minutes and seconds, e.g. 5400000 as "1:30:00";
 * hours are not capped at 24.
 */
public class DurationFormatter {

	public String formatDuration(long milliseconds) {
		return DurationFormatUtils.formatDuration(milliseconds, "H:mm:ss");
	}
}
