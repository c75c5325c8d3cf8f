package com.wc.reporter.metric.client.parsers;

import com.wc.reporter.metric.client.builders.SearchDataConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.search.SearchHit;

/**
 * Turns each record of a scrolled audit query into a row; a field inside an object is named by
 * its dotted path, such as session.duration.
 */
public class ReportAuditSearchResponseParser implements IAuditSearchResponseParser {
	private final SearchDataConsumer consumer;

	public ReportAuditSearchResponseParser(SearchDataConsumer consumer) {
		this.consumer = consumer;
	}

	@Override
	public void start() {
		consumer.start();
	}

	@SuppressWarnings("unchecked")
	private static void flatten(String prefix, Map<String, Object> source, Map<String, Object> row) {
		for (Map.Entry<String, Object> e : source.entrySet()) {
			if (e.getValue() instanceof Map) {
				flatten(prefix + e.getKey() + ".", (Map<String, Object>) e.getValue(), row);
			} else {
				row.put(prefix + e.getKey(), e.getValue());
			}
		}
	}

	@Override
	public boolean accept(SearchHit[] hits) {
		for (SearchHit hit : hits) {
			Map<String, Object> row = new LinkedHashMap<>();
			flatten("", hit.getSourceAsMap(), row);
			if (!consumer.accept(row)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void stop() {
		consumer.stop(Optional.empty());
	}
}
