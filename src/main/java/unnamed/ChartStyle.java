package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The colours, fonts and sizes of the charts, read once from wc/utils/props/chartStyle.properties.
 * A missing key gives "" for text and the stated default for numbers.
 */
public final class ChartStyle {

	private static final String RESOURCE = "wc/utils/props/chartStyle.properties";
	private static final ChartStyle INSTANCE = new ChartStyle();

	private final Properties values = new Properties();

	private ChartStyle() {
		try (InputStream in = ChartStyle.class.getClassLoader().getResourceAsStream(RESOURCE)) {
			if (in != null) {
				values.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// no style file: every value takes its default
		}
	}

	public static ChartStyle getInstance() {
		return INSTANCE;
	}

	public String getValue(String key) {
		return values.getProperty(key, "");
	}

	private int intValue(String key, int defaultValue) {
		try {
			return Integer.parseInt(values.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private double doubleValue(String key, double defaultValue) {
		try {
			return Double.parseDouble(values.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public int getTooltipStroke() {
		return intValue("tooltip.stroke", 1);
	}

	public boolean isTooltipShadow() {
		return Boolean.parseBoolean(values.getProperty("tooltip.shadow", "true").trim());
	}

	public int getXAxisStroke() {
		return intValue("xaxis.stroke", 1);
	}

	public int getYAxisStroke() {
		return intValue("yaxis.stroke", 1);
	}

	public int getXAxisLabelSize(boolean dashboard) {
		return intValue(dashboard ? "xaxis.label.size.dashboard" : "xaxis.label.size", 11);
	}

	public int getYAxisLabelSize(boolean dashboard) {
		return intValue(dashboard ? "yaxis.label.size.dashboard" : "yaxis.label.size", 11);
	}

	public int getAxisRotation() {
		return intValue("axis.rotation", 0);
	}

	/**
	 * The most axis labels shown; never below 1.
	 */
	public int getMaxLabels(boolean dashboard) {
		return Math.max(1, intValue(dashboard ? "labels.max.dashboard" : "labels.max", 20));
	}

	public String getLegendDateFormat() {
		return values.getProperty("legend.date.format", "MMM d, yyyy");
	}

	public String getLegendHourFormat() {
		return values.getProperty("legend.hour.format", "MMM d, yyyy h a");
	}

	public double getBarGraphAlpha() {
		return doubleValue("bargraph.alpha", 0.8);
	}

	public double getPieGraphAlpha() {
		return doubleValue("piegraph.alpha", 0.8);
	}

	public double getLineGraphAlpha() {
		return doubleValue("linegraph.alpha", 0.8);
	}

	public int getLineGraphWidth() {
		return intValue("linegraph.width", 2);
	}

	public int getLineGraphHaloSize() {
		return intValue("linegraph.halo.size", 1);
	}

	public String getLineGraphDotStyle() {
		return values.getProperty("linegraph.dot.style", "solid-dot");
	}

	public int getLineGraphDotSize() {
		return intValue("linegraph.dot.size", 3);
	}

	public int getLineGraphDotHaloSize() {
		return intValue("linegraph.dot.halo.size", 1);
	}
}
