package com.wc.reporter.metric.client.builders.formatters.htmltable;

import com.wc.reporter.metric.client.builders.formatters.htmltable.styles.HeatmapTableStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * An HTML table whose numeric cells are shaded by their share of the column's highest value. The
 * rows are held until stop, when the highest values are known.
 */
public class HtmlHeatmapTableBuilder extends HtmlTableBuilder {
	private final HeatmapTableStyle heatmapStyle;
	private final List<Map<String, Object>> rows = new ArrayList<>();
	private double[] highest = new double[0];

	public HtmlHeatmapTableBuilder(HeatmapTableStyle style, Consumer<String> output) {
		super(style, output);
		this.heatmapStyle = style;
	}

	@Override
	protected void writeRow(Map<String, Object> row) {
		rows.add(row);
	}

	@Override
	protected String cellAttributes(int column, Map<String, Object> row) {
		Object value = row.get(keys.get(column));
		if (value instanceof Number && highest[column] > 0) {
			return " style=\"" + heatmapStyle.getCellStyle(((Number) value).doubleValue() / highest[column]) + "\"";
		}
		return "";
	}

	@Override
	public void stop(Optional<String> message) {
		highest = new double[keys.size()];
		for (Map<String, Object> row : rows) {
			for (int i = 0; i < keys.size(); i++) {
				if (row.get(keys.get(i)) instanceof Number) {
					highest[i] = Math.max(highest[i], ((Number) row.get(keys.get(i))).doubleValue());
				}
			}
		}
		for (Map<String, Object> row : rows) {
			super.writeRow(row);
		}
		rows.clear();
		super.stop(message);
	}
}
