package com.wc.reporter.metric.client.builders;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Hands each row as one line of key:value pairs joined by commas, up to a number of rows.
 */
public class SimpleSearchDataConsumer implements SearchDataConsumer {
	private final Consumer<String> lines;
	private int entries;
	private int count;

	public SimpleSearchDataConsumer(Consumer<String> lines, int entries) {
		this.lines = lines;
		this.entries = entries;
	}

	@Override
	public void setTableTitle(String title) {
	}

	@Override
	public void setNumberOfEntries(int entries) {
		this.entries = entries;
	}

	@Override
	public void addField(String key, String label, Function<Object, String> formatter) {
	}

	@Override
	public void start() {
	}

	@Override
	public boolean accept(Map<String, Object> row) {
		if (count >= entries) {
			return false;
		}
		count++;
		lines.accept(row.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",")));
		return count < entries;
	}

	@Override
	public void stop(Optional<String> message) {
	}
}
