package com.wc.reporter.metric.client.builders.formatters.htmltable;

import com.google.common.html.HtmlEscapers;
import com.wc.reporter.metric.client.builders.SearchDataConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Writes a section as an HTML table: a wrapper div with the title, a header row of column labels,
 * one row per record, and the message, if there is one, in a row of its own. The rank column, if
 * set, numbers the rows; rows of an excluded category are left out.
 */
public class HtmlTableBuilder implements SearchDataConsumer {
	protected final IHtmlTableStyle style;
	protected final Consumer<String> output;
	protected final List<String> keys = new ArrayList<>();
	protected final List<String> labels = new ArrayList<>();
	protected final List<Function<Object, String>> formatters = new ArrayList<>();
	private final Set<String> excludedCategories = new HashSet<>();
	private Optional<String> title = Optional.empty();
	private Optional<String> rankFieldKey = Optional.empty();
	private int entries = Integer.MAX_VALUE;
	private int count;

	public HtmlTableBuilder(IHtmlTableStyle style, Consumer<String> output) {
		this.style = style;
		this.output = output;
	}

	protected static String escape(String text) {
		return HtmlEscapers.htmlEscaper().escape(text);
	}

	protected static String cssClass(Optional<String> cls) {
		return cls.map(c -> " class=\"" + c + "\"").orElse("");
	}

	public void setRankFieldKey(String key) {
		this.rankFieldKey = Optional.ofNullable(key);
	}

	public void addExcludedCategory(String category) {
		excludedCategories.add(category);
	}

	@Override
	public void setTableTitle(String title) {
		this.title = Optional.ofNullable(title);
	}

	@Override
	public void setNumberOfEntries(int entries) {
		this.entries = entries;
	}

	@Override
	public void addField(String key, String label, Function<Object, String> formatter) {
		keys.add(key);
		labels.add(label);
		formatters.add(formatter);
	}

	/**
	 * The attributes of the table element.
	 */
	protected String tableAttributes() {
		return cssClass(style.getTableClass());
	}

	/**
	 * The cell of the column for the row: the formatter's text, else the escaped value.
	 */
	protected String cell(int column, Map<String, Object> row) {
		Object value = row.get(keys.get(column));
		if (value == null) {
			return "";
		}
		Function<Object, String> formatter = formatters.get(column);
		return formatter != null ? formatter.apply(value) : escape(value.toString());
	}

	protected String cellAttributes(int column, Map<String, Object> row) {
		return "";
	}

	@Override
	public void start() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n<div").append(cssClass(style.getSectionWrapperClass())).append(">\n");
		title.ifPresent(t -> sb.append("\t<div").append(cssClass(style.getSectionTitleClass())).append(">").append(escape(t)).append("</div>\n"));
		sb.append("\t<table").append(tableAttributes()).append(">\n");
		sb.append("\t\t<tr").append(cssClass(style.getHeaderRowClass())).append(">\n");
		for (String label : labels) {
			sb.append("\t\t\t<td>").append(escape(label == null ? "" : label)).append("</td>\n");
		}
		sb.append("\t\t</tr>\n");
		output.accept(sb.toString());
	}

	/**
	 * Writes one row.
	 */
	protected void writeRow(Map<String, Object> row) {
		StringBuilder sb = new StringBuilder();
		sb.append("\t\t<tr").append(cssClass(style.getDataRowClass())).append(">\n");
		for (int i = 0; i < keys.size(); i++) {
			sb.append("\t\t\t<td").append(cellAttributes(i, row)).append(">").append(cell(i, row)).append("</td>\n");
		}
		sb.append("\t\t</tr>\n");
		output.accept(sb.toString());
	}

	@Override
	public boolean accept(Map<String, Object> row) {
		if (count >= entries) {
			return false;
		}
		Object category = row.get("category");
		if (category != null && excludedCategories.contains(category.toString())) {
			return true;
		}
		count++;
		rankFieldKey.ifPresent(k -> row.put(k, count));
		writeRow(row);
		return count < entries;
	}

	@Override
	public void stop(Optional<String> message) {
		StringBuilder sb = new StringBuilder();
		message.ifPresent(m -> sb.append("\t\t<tr").append(cssClass(style.getDataRowClass())).append(">\n\t\t\t<td colspan=\"")
				.append(Math.max(1, keys.size())).append("\">").append(escape(m)).append("</td>\n\t\t</tr>\n"));
		sb.append("\t</table>\n");
		sb.append(footer());
		sb.append("</div>\n");
		output.accept(sb.toString());
	}

	/**
	 * What follows the table inside the wrapper.
	 */
	protected String footer() {
		return "";
	}
}
