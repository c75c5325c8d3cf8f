package unnamed;

/**
 * Display names for one hour of the day, as used in the names of single hour filters:
 * hour 13 gives "Daily" and "1:00 PM - 1:59 PM".
 */
public class HourLabel {

	public String dayName = "Daily";
	public String hourName = "";

	public void setHour(int aHour) {
		int hour = ((aHour % 24) + 24) % 24;
		int clock = hour % 12 == 0 ? 12 : hour % 12;
		String half = hour < 12 ? "AM" : "PM";
		hourName = clock + ":00 " + half + " - " + clock + ":59 " + half;
	}

	public static int hourOfDay(long aTimestamp) {
		return TimeframeUtils.hourOf(aTimestamp);
	}

	public static int minuteOfHour(long aTimestamp) {
		return TimeframeUtils.minuteOf(aTimestamp);
	}
}
