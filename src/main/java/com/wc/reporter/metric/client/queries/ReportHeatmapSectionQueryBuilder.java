package com.wc.reporter.metric.client.queries;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * The fields summed per day of the range. The field "hits" is the number of records; the field
 * "datetime" is the day.
 */
public class ReportHeatmapSectionQueryBuilder extends ReportSectionQueryBuilder {
	public static final String DAY_AGGREGATION = "days";

	@Override
	public SearchRequest buildSearchRequest() {
		DateHistogramAggregationBuilder days = AggregationBuilders.dateHistogram(DAY_AGGREGATION).field("datetime")
				.calendarInterval(DateHistogramInterval.DAY).format("yyyy-MM-dd");
		for (String field : fields) {
			if (!ReportTopSectionQueryBuilder.HITS.equals(field) && !"datetime".equals(field)) {
				days.subAggregation(ReportTopSectionQueryBuilder.sum(ReportTopSectionQueryBuilder.name(field), field));
			}
		}
		return new SearchRequest(indices).source(new SearchSourceBuilder().query(query).size(0).aggregation(days));
	}
}
