package com.wc.reporter.metric.client.queries;

import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * The records themselves, in the given order, with the given fields.
 */
public class ReportAuditSectionQueryBuilder extends ReportSectionQueryBuilder {
	@Override
	public SearchRequest buildSearchRequest() {
		SearchSourceBuilder source = new SearchSourceBuilder().query(query).size(size)
				.fetchSource(fields.toArray(new String[0]), null);
		for (Map.Entry<String, Boolean> order : orderBy.entrySet()) {
			source.sort(order.getKey(), order.getValue() ? SortOrder.ASC : SortOrder.DESC);
		}
		return new SearchRequest(indices).source(source);
	}
}
