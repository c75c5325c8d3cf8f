package com.wc.reporter.metric.client.parsers;

import com.wc.reporter.metric.client.builders.SearchDataConsumer;
import com.wc.reporter.metric.client.queries.ReportTopSectionQueryBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;

/**
 * Turns the buckets of a top query into rows: the group value under the group-by field, "hits"
 * as the number of records, each summed field, and for each summed total of the range the
 * field's share in percent under FIELD_percent and FIELD_barchart_percent.
 */
public class ReportTopSearchResponseParser implements ISearchResponseParser {
	private final SearchDataConsumer consumer;

	public ReportTopSearchResponseParser(SearchDataConsumer consumer) {
		this.consumer = consumer;
	}

	private static double value(Aggregation aggregation) {
		return ((NumericMetricsAggregation.SingleValue) aggregation).value();
	}

	/**
	 * The field that a sum adds up.
	 */
	static String field(Aggregation sum) {
		return (String) sum.getMetadata().get(ReportTopSectionQueryBuilder.META_FIELD);
	}

	/**
	 * A whole sum as a long, else the double.
	 */
	static Object number(double v) {
		return v == Math.rint(v) && !Double.isInfinite(v) ? (Object) (long) v : (Object) v;
	}

	@Override
	public void parse(SearchResponse response) {
		consumer.start();
		Terms top = response.getAggregations() == null ? null : response.getAggregations().get(ReportTopSectionQueryBuilder.GROUP_AGGREGATION);
		if (top == null) {
			consumer.stop(Optional.empty());
			return;
		}
		Map<String, Object> meta = top.getMetadata() != null ? top.getMetadata() : Map.of();
		String groupBy = (String) meta.getOrDefault(ReportTopSectionQueryBuilder.META_FIELD, "key");
		@SuppressWarnings("unchecked")
		List<String> percentFields = (List<String>) meta.getOrDefault(ReportTopSectionQueryBuilder.META_PERCENT, List.of());
		long totalHits = response.getHits().getTotalHits() == null ? 0 : response.getHits().getTotalHits().value;
		Map<String, Double> totals = new LinkedHashMap<>();
		for (Aggregation aggregation : response.getAggregations()) {
			if (aggregation.getName().startsWith(ReportTopSectionQueryBuilder.TOTAL_PREFIX)) {
				totals.put(field(aggregation), value(aggregation));
			}
		}
		for (Terms.Bucket bucket : top.getBuckets()) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put(groupBy, bucket.getKeyAsString());
			row.put(ReportTopSectionQueryBuilder.HITS, bucket.getDocCount());
			for (Aggregation sum : bucket.getAggregations()) {
				row.put(field(sum), number(value(sum)));
			}
			for (String field : percentFields) {
				double total = ReportTopSectionQueryBuilder.HITS.equals(field) ? totalHits : totals.getOrDefault(field, 0.0);
				double part = ((Number) row.getOrDefault(field, 0)).doubleValue();
				double percent = total == 0 ? 0 : part * 100 / total;
				row.put(field + "_percent", percent);
				row.put(field + "_barchart_percent", percent);
			}
			if (!consumer.accept(row)) {
				break;
			}
		}
		consumer.stop(Optional.empty());
	}
}
