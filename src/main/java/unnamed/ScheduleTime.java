package unnamed;

/**
 * A scheduled hour as the console shows it: an hour of 1 to 12 and AM or PM, decoded from the
 * stored hour of day (0 to 23). The stored values -1 (not scheduled) and -2 (hourly) have no hour.
 */
public class ScheduleTime {
	public int hour = 12;
	public String ampm = TimeUtils.AM;

	/**
	 * @param value the stored hour of day, 0 to 23
	 */
	public void setFromValue(int value) {
		if (value < 0 || value > 23) {
			return;
		}
		hour = value % 12 == 0 ? 12 : value % 12;
		ampm = value < 12 ? TimeUtils.AM : TimeUtils.PM;
	}
}
