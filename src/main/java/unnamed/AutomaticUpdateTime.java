package unnamed;

/**
 * The hour of the automatic update, as an hour of the day (0-23) and as the console shows it:
 * an hour 1-12 with "AM" or "PM".
 */
public class AutomaticUpdateTime
{
	public String hour = "12";
	public String ampm = TimeUtils.AM;

	/** The hour of the day for a 12-hour clock hour and AM or PM; 12 AM is 0, 12 PM is 12. */
	public static int convertTime(String hour, String ampm)
	{
		int h = IntParser.parseInt(12, hour.trim()) % 12;
		return TimeUtils.PM.equalsIgnoreCase(ampm.trim()) ? h + 12 : h;
	}

	/** Sets the 12-hour form from an hour of the day; values outside 0-23 give 12 AM. */
	public void setValue(int hourOfDay)
	{
		int h = (hourOfDay < 0 || hourOfDay > 23) ? 0 : hourOfDay;
		ampm = h < 12 ? TimeUtils.AM : TimeUtils.PM;
		hour = Integer.toString(h % 12 == 0 ? 12 : h % 12);
	}
}
