package unnamed;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

/**
 * Day, hour and minute of a timestamp in the system zone, with days counted from Sunday (0) to
 * Saturday (6) as the timeframe filters store them.
 */
public final class TimeframeUtils {

	public static final List<String> DAY_NAMES = Arrays.asList("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat");

	private TimeframeUtils() {
	}

	private static ZonedDateTime at(long aTimestamp) {
		return Instant.ofEpochMilli(aTimestamp).atZone(ZoneId.systemDefault());
	}

	public static int dayOf(long aTimestamp) {
		// DayOfWeek runs from Monday (1) to Sunday (7); Sunday becomes 0.
		return at(aTimestamp).getDayOfWeek().getValue() % 7;
	}

	public static String dayKey(long aTimestamp) {
		return DAY_NAMES.get(dayOf(aTimestamp));
	}

	public static int hourOf(long aTimestamp) {
		return at(aTimestamp).getHour();
	}

	public static int minuteOf(long aTimestamp) {
		return at(aTimestamp).getMinute();
	}
}
