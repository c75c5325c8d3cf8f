package com.wc.reporter.metric.client.builders.formatters.htmltable.styles;

import java.util.Locale;
import java.util.Optional;

/**
 * The style of a heatmap table: a cell's background is the heat color, stronger the nearer the
 * cell's value is to its column's highest.
 */
public class HeatmapTableStyle extends DataTableStyle {
	private final int red;
	private final int green;
	private final int blue;

	private HeatmapTableStyle(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		public HeatmapTableStyle build() {
			return new HeatmapTableStyle(220, 53, 69);
		}
	}

	@Override
	public Optional<String> getTableClass() {
		return Optional.of("HeatmapTable");
	}

	/**
	 * The inline style of a cell whose value is the given share (0 to 1) of its column's highest.
	 */
	public String getCellStyle(double share) {
		return String.format(Locale.ROOT, "background-color: rgba(%d,%d,%d,%.2f)", red, green, blue, Math.max(0, Math.min(1, share)));
	}
}
