package com.wc.reporter.metric.client.parsers;

import org.elasticsearch.search.SearchHit;

/**
 * Takes the hits of a scrolled search page by page: start, accept for each page until it
 * returns false or the hits run out, then stop.
 */
public interface IAuditSearchResponseParser {
	void start();

	boolean accept(SearchHit[] hits);

	void stop();
}
