package com.wc.reporter.metric.client.parsers;

import java.io.IOException;

import org.elasticsearch.action.search.SearchResponse;

/**
 * Takes the response of one search.
 */
public interface ISearchResponseParser {
	void parse(SearchResponse response) throws IOException;
}
