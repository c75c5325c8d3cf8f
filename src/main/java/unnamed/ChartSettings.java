package unnamed;

/**
 * The colours given in turn to the series of a chart that have none of their own, and the formats
 * of the x-axis labels of a trend chart (a day, an hour).
 */
public final class ChartSettings {

	private static final ChartSettings INSTANCE = new ChartSettings();
	private static final String[] SERIES_COLOURS = {
			"#3366CC", "#DC3912", "#FF9900", "#109618", "#990099", "#0099C6", "#DD4477", "#66AA00" };

	private ChartSettings() {
	}

	public static ChartSettings getInstance() {
		return INSTANCE;
	}

	/**
	 * The colour of the series at that position; the colours repeat after the last one.
	 */
	public String getColor(int index) {
		return SERIES_COLOURS[Math.floorMod(index, SERIES_COLOURS.length)];
	}

	public String getDateFormat() {
		return "MMM dd";
	}

	public String getHourFormat() {
		return "MMM dd, h a";
	}
}
