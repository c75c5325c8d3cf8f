package com.wc.reporter.metric.client.queries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.SumAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * The most frequent values of the group-by field, each with its fields summed. The field "hits"
 * is the number of records. Percent fields also get their share of the whole range.
 */
public class ReportTopSectionQueryBuilder extends ReportSectionQueryBuilder {
	public static final String GROUP_AGGREGATION = "top";
	public static final String HITS = "hits";
	public static final String TOTAL_PREFIX = "total_";
	public static final String META_FIELD = "field";
	public static final String META_PERCENT = "percent";

	private String groupBy;
	private final List<String> percentFields = new ArrayList<>();

	public void addGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	public void addPercentField(String field) {
		if (!percentFields.contains(field)) {
			percentFields.add(field);
		}
	}

	/**
	 * The aggregation name of a field: a dot would read as a path in the bucket order.
	 */
	static String name(String field) {
		return field.replace('.', '_');
	}

	/**
	 * A sum of the field that names the field in its metadata.
	 */
	static SumAggregationBuilder sum(String name, String field) {
		SumAggregationBuilder sum = AggregationBuilders.sum(name).field(field);
		sum.setMetadata(Map.of(META_FIELD, field));
		return sum;
	}

	@Override
	public SearchRequest buildSearchRequest() {
		TermsAggregationBuilder terms = AggregationBuilders.terms(GROUP_AGGREGATION).field(groupBy).size(size);
		// The parser reads the group-by field and the percent fields back from the answer.
		terms.setMetadata(Map.of(META_FIELD, groupBy, META_PERCENT, new ArrayList<>(percentFields)));
		List<BucketOrder> orders = new ArrayList<>();
		for (Map.Entry<String, Boolean> order : orderBy.entrySet()) {
			orders.add(HITS.equals(order.getKey()) ? BucketOrder.count(order.getValue()) : BucketOrder.aggregation(name(order.getKey()), order.getValue()));
		}
		if (!orders.isEmpty()) {
			terms.order(orders);
		}
		SearchSourceBuilder source = new SearchSourceBuilder().query(query).size(0).trackTotalHits(true).aggregation(terms);
		for (String field : fields) {
			if (!HITS.equals(field)) {
				terms.subAggregation(sum(name(field), field));
			}
		}
		for (String field : orderBy.keySet()) {
			if (!HITS.equals(field) && !fields.contains(field)) {
				terms.subAggregation(sum(name(field), field));
			}
		}
		for (String field : percentFields) {
			if (!HITS.equals(field)) {
				source.aggregation(sum(TOTAL_PREFIX + name(field), field));
			}
		}
		return new SearchRequest(indices).source(source);
	}
}
