package com.wc.reporter.metric.client.builders;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Takes the rows of a report section: its title and columns first, then start, the rows (field
 * key to value) and stop with an optional message, such as an error, to show in place of rows.
 */
public interface SearchDataConsumer {
	void setTableTitle(String title);

	/**
	 * The most rows that the section shows.
	 */
	void setNumberOfEntries(int entries);

	void addField(String key, String label, Function<Object, String> formatter);

	void start();

	/**
	 * Takes one row; returns false once no more rows are wanted.
	 */
	boolean accept(Map<String, Object> row);

	void stop(Optional<String> message);
}
