package com.wc.reporter.metric.client.builders.formatters;

import com.wc.reporter.metric.client.builders.formatters.htmltable.styles.HeatmapTableStyle;

import java.util.function.Consumer;

/**
 * Writes a heatmap section as CSV; text has no colors, so the style is not used.
 */
public class CsvHeatmapTableBuilder extends CsvTableBuilder {
	public CsvHeatmapTableBuilder(HeatmapTableStyle style, Consumer<String> output) {
		super(output);
	}
}
