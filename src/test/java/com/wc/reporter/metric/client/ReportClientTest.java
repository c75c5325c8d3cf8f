package com.wc.reporter.metric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wc.reporter.metric.client.parsers.IAuditSearchResponseParser;
import com.wc.reporter.metric.client.queries.MetricQueryBuilder;
import com.wc.reporter.metric.client.queries.MetricUpdateRequestBuilder;
import com.wc.reporter.metric.client.queries.scripts.PainlessInlineUpdateScript;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.xcontent.XContentType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wc.reporter.metric.server.MetricServerNode;

class ReportClientTest {
	private static int port;

	@BeforeAll
	static void startServer() throws Exception {
		port = MetricServerNode.shared().getPort();
	}

	private static ReportClient client() {
		return ReportClient.builder().addMasterMetric("127.0.0.1", port, "http").setTimeout(30_000).build();
	}

	private static void insert(ReportClient client, String index, String... users) throws Exception {
		BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
		for (String user : users) {
			bulk.add(new IndexRequest(index).source(Map.of("user", user, "datetime", "2024-01-02T10:00:00Z", "session", Map.of("hits", 3)), XContentType.JSON));
		}
		assertTrue(!client.performBulkInsert(bulk).hasFailures());
	}

	@Test
	void bulkInsertedRecordsAreReadBackPageByPage() throws Exception {
		try (ReportClient client = client()) {
			insert(client, "wc-scroll-2024.01.02", "ann", "bob", "cid", "dan", "eve");
			SearchRequest request = new SearchRequest("wc-scroll-*").source(new SearchSourceBuilder()
					.query(new MetricQueryBuilder().addUserFilter(false, "eve")
							.addDateRangeFilter(ZonedDateTime.parse("2024-01-02T00:00:00Z"), ZonedDateTime.parse("2024-01-02T23:59:59Z")).build())
					.size(2));
			List<String> users = new ArrayList<>();
			List<SearchResults> pages = client.performScrollSearch(request, new IAuditSearchResponseParser() {
				public void start() {
				}

				public boolean accept(SearchHit[] hits) {
					for (SearchHit hit : hits) {
						users.add((String) hit.getSourceAsMap().get("user"));
					}
					return true;
				}

				public void stop() {
				}
			});
			assertEquals(List.of("ann", "bob", "cid", "dan"), users.stream().sorted().toList());
			assertEquals(3, pages.size());
			assertEquals(5, client.performCount(new CountRequest("wc-scroll-*")).getCount());
		}
	}

	@Test
	void updateScriptClearsTheFieldOfMatchingRecords() throws Exception {
		try (ReportClient client = client()) {
			insert(client, "wc-update-2024.01.02", "ann", "bob");
			MetricUpdateRequestBuilder update = new MetricUpdateRequestBuilder(new String[] { "wc-update-*" })
					.setQuery(new MetricQueryBuilder().addUserFilter(true, "ann").fieldExists("session", true))
					.setUpdateScript(PainlessInlineUpdateScript.newBuilder().updateField("session", null).build());
			update.getRequest().setRefresh(true);
			CompletableFuture<BulkByScrollResponse> done = new CompletableFuture<>();
			client.performAsyncUpdate(update.getRequest(), new CancellableActionInterface<BulkByScrollResponse>() {
				public void onResponse(BulkByScrollResponse response) {
					done.complete(response);
				}

				public void onFailure(Exception e) {
					done.completeExceptionally(e);
				}
			});
			assertEquals(1, done.get(30, TimeUnit.SECONDS).getUpdated());
			Map<String, Object> ann = new ArrayList<Map<String, Object>>() {{
				client.performSearch(new SearchRequest("wc-update-*").source(new SearchSourceBuilder()
						.query(new MetricQueryBuilder().addUserFilter(true, "ann").build())), r -> add(r.getHits().getHits()[0].getSourceAsMap()));
			}}.get(0);
			assertTrue(ann.containsKey("session"));
			assertNull(ann.get("session"));
		}
	}

	@Test
	void searchOfMissingIndexFailsWithServerStatus() {
		try (ReportClient client = client()) {
			assertThrows(ElasticsearchStatusException.class, () -> client.performSearch(new SearchRequest("wc-none"), r -> { }));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
