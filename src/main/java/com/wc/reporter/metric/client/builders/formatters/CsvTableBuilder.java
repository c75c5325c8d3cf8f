package com.wc.reporter.metric.client.builders.formatters;

import com.wc.reporter.metric.client.builders.SearchDataConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Writes a section as CSV: the title, a line of column labels, one line per row, and the message
 * if there is one.
 */
public class CsvTableBuilder implements SearchDataConsumer {
	protected final Consumer<String> output;
	protected final List<String> keys = new ArrayList<>();
	protected final List<String> labels = new ArrayList<>();
	protected final List<Function<Object, String>> formatters = new ArrayList<>();
	private Optional<String> title = Optional.empty();
	private int entries = Integer.MAX_VALUE;
	private int count;

	public CsvTableBuilder(Consumer<String> output) {
		this.output = output;
	}

	/**
	 * Quotes a value that holds a comma, a quote or a line break.
	 */
	static String quote(String value) {
		if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	/**
	 * The column's value of the row as its formatter gives it; a missing value is empty.
	 */
	protected String format(int column, Map<String, Object> row) {
		Object value = row.get(keys.get(column));
		if (value == null) {
			return "";
		}
		Function<Object, String> formatter = formatters.get(column);
		return formatter != null ? formatter.apply(value) : value.toString();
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

	@Override
	public void start() {
		title.ifPresent(t -> output.accept(quote(t) + "\n"));
		output.accept(labels.stream().map(l -> quote(l == null ? "" : l)).collect(Collectors.joining(",")) + "\n");
	}

	@Override
	public boolean accept(Map<String, Object> row) {
		if (count >= entries) {
			return false;
		}
		count++;
		List<String> cells = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			cells.add(quote(format(i, row)));
		}
		output.accept(String.join(",", cells) + "\n");
		return count < entries;
	}

	@Override
	public void stop(Optional<String> message) {
		message.ifPresent(m -> output.accept(quote(m) + "\n"));
		output.accept("\n");
	}
}
