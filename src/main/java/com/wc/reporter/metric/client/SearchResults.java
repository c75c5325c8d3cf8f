package com.wc.reporter.metric.client;

import org.elasticsearch.action.search.SearchResponse;

/**
 * What one search returned: its time, total hits and, as text, the whole response.
 */
public class SearchResults {
	private final SearchResponse response;

	public SearchResults(SearchResponse response) {
		this.response = response;
	}

	@Override
	public String toString() {
		return response.toString();
	}
}
