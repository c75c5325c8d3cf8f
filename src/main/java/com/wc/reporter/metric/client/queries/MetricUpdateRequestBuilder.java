package com.wc.reporter.metric.client.queries;

import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.script.Script;

/**
 * Builds an update by query over the given indices: the records that the query matches are changed
 * by the update script.
 */
public class MetricUpdateRequestBuilder {
	private final UpdateByQueryRequest request;

	public MetricUpdateRequestBuilder(String[] indices) {
		this.request = new UpdateByQueryRequest(indices);
		this.request.setConflicts("proceed");
	}

	public MetricUpdateRequestBuilder setQuery(MetricQueryBuilder query) {
		request.setQuery(query.build());
		return this;
	}

	public MetricUpdateRequestBuilder setUpdateScript(Script script) {
		request.setScript(script);
		return this;
	}

	public UpdateByQueryRequest getRequest() {
		return request;
	}
}
