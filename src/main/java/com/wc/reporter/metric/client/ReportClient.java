package com.wc.reporter.metric.client;

import com.wc.reporter.metric.client.parsers.IAuditSearchResponseParser;
import com.wc.reporter.metric.client.parsers.ISearchResponseParser;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.ingest.PutPipelineRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.client.indices.PutIndexTemplateRequest;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.xcontent.XContentType;

/**
 * The metric server client of the reports and importers: the calls they make, run through the
 * Elasticsearch high-level REST client.
 */
public class ReportClient implements Closeable {
	private static final TimeValue SCROLL_KEEP_ALIVE = TimeValue.timeValueMinutes(2);

	private final RestHighLevelClient client;
	private final List<HttpHost> hosts;

	private ReportClient(List<HttpHost> hosts, int timeout, int connectTimeout) {
		this.hosts = hosts;
		this.client = new RestHighLevelClient(RestClient.builder(hosts.toArray(new HttpHost[0]))
				.setRequestConfigCallback(c -> c.setConnectTimeout(connectTimeout).setSocketTimeout(timeout)));
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private final List<HttpHost> hosts = new ArrayList<>();
		private int timeout = 30_000;
		private int connectTimeout = -1;

		/**
		 * Adds a server that takes the requests.
		 */
		public Builder addMasterMetric(String host, int port, String scheme) {
			hosts.add(new HttpHost(host, port, scheme));
			return this;
		}

		/**
		 * Connect and socket timeout in milliseconds.
		 */
		public Builder setTimeout(int timeout) {
			this.timeout = timeout;
			return this;
		}

		/**
		 * Connect timeout in milliseconds, when it differs from the timeout.
		 */
		public Builder setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
			return this;
		}

		public ReportClient build() {
			return new ReportClient(new ArrayList<>(hosts), timeout, connectTimeout < 0 ? timeout : connectTimeout);
		}
	}

	public BulkResponse performBulkInsert(BulkRequest request) throws IOException {
		return client.bulk(request, RequestOptions.DEFAULT);
	}

	public IndexResponse performIndex(IndexRequest request) throws IOException {
		return client.index(request, RequestOptions.DEFAULT);
	}

	public UpdateResponse performUpdate(UpdateRequest request) throws IOException {
		return client.update(request, RequestOptions.DEFAULT);
	}

	public CountResponse performCount(CountRequest request) throws IOException {
		return client.count(request, RequestOptions.DEFAULT);
	}

	public BulkByScrollResponse performDelete(DeleteByQueryRequest request) throws IOException {
		return client.deleteByQuery(request, RequestOptions.DEFAULT);
	}

	/**
	 * Starts the update by query; the action hears how it ends and can cancel it.
	 */
	public void performAsyncUpdate(UpdateByQueryRequest request, CancellableActionInterface<BulkByScrollResponse> action) {
		action.setCancellable(client.updateByQueryAsync(request, RequestOptions.DEFAULT, action));
	}

	/**
	 * Runs one search and hands the response to the parser.
	 */
	public SearchResults performSearch(SearchRequest request, ISearchResponseParser parser) throws IOException {
		SearchResponse response = client.search(request, RequestOptions.DEFAULT);
		parser.parse(response);
		return new SearchResults(response);
	}

	/**
	 * Runs a search and follows its scroll, handing each page of hits to the parser until the
	 * hits run out or the parser returns false. Returns the result of each page.
	 */
	public List<SearchResults> performScrollSearch(SearchRequest request, IAuditSearchResponseParser parser) throws IOException {
		List<SearchResults> results = new ArrayList<>();
		if (request.scroll() == null) {
			request.scroll(SCROLL_KEEP_ALIVE);
		}
		SearchResponse response = client.search(request, RequestOptions.DEFAULT);
		String scrollId = response.getScrollId();
		parser.start();
		try {
			while (true) {
				results.add(new SearchResults(response));
				if (response.getHits().getHits().length == 0 || !parser.accept(response.getHits().getHits())) {
					break;
				}
				response = client.scroll(new SearchScrollRequest(scrollId).scroll(SCROLL_KEEP_ALIVE), RequestOptions.DEFAULT);
				scrollId = response.getScrollId();
			}
		} finally {
			parser.stop();
			if (scrollId != null) {
				ClearScrollRequest clear = new ClearScrollRequest();
				clear.addScrollId(scrollId);
				client.clearScroll(clear, RequestOptions.DEFAULT);
			}
		}
		return results;
	}

	/**
	 * Stores the ingest pipeline given as JSON under the name.
	 */
	public void performPipelineUpdate(String name, String json) throws IOException {
		client.ingest().putPipeline(new PutPipelineRequest(name, new BytesArray(json), XContentType.JSON), RequestOptions.DEFAULT);
	}

	/**
	 * Stores the index template given as JSON under the name.
	 */
	public void performTemplateUpdate(String name, String json) throws IOException {
		client.indices().putTemplate(new PutIndexTemplateRequest(name).source(json, XContentType.JSON), RequestOptions.DEFAULT);
	}

	@Override
	public void close() throws IOException {
		client.close();
	}

	@Override
	public String toString() {
		return "ReportClient" + hosts;
	}
}
