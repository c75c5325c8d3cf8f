package com.wc.reporter.metric.client.parsers;

import com.wc.reporter.metric.client.builders.SearchDataConsumer;
import com.wc.reporter.metric.client.queries.ReportHeatmapSectionQueryBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;

/**
 * Turns each day of a heatmap query into a row: the day under datetime, "hits" as the number of
 * records and each summed field.
 */
public class ReportHeatmapSearchResponseParser implements ISearchResponseParser {
	private final SearchDataConsumer consumer;

	public ReportHeatmapSearchResponseParser(SearchDataConsumer consumer) {
		this.consumer = consumer;
	}

	@Override
	public void parse(SearchResponse response) {
		consumer.start();
		Histogram days = response.getAggregations() == null ? null : response.getAggregations().get(ReportHeatmapSectionQueryBuilder.DAY_AGGREGATION);
		if (days != null) {
			for (Histogram.Bucket bucket : days.getBuckets()) {
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("datetime", bucket.getKeyAsString());
				row.put("hits", bucket.getDocCount());
				for (Aggregation sum : bucket.getAggregations()) {
					row.put(ReportTopSearchResponseParser.field(sum), ReportTopSearchResponseParser.number(((NumericMetricsAggregation.SingleValue) sum).value()));
				}
				if (!consumer.accept(row)) {
					break;
				}
			}
		}
		consumer.stop(Optional.empty());
	}
}
