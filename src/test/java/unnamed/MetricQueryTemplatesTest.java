package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wc.reporter.metric.client.ReportClient;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wc.reporter.metric.server.MetricServerNode;

/**
 * The metric server requests that the queries build from their templates, run on the server.
 */
class MetricQueryTemplatesTest {
	private static final ZonedDateTime FROM = ZonedDateTime.parse("2024-01-01T00:00:00Z");
	private static final ZonedDateTime TO = ZonedDateTime.parse("2024-01-31T00:00:00Z");
	private static RestClient http;

	@BeforeAll
	static void load() throws Exception {
		int port = MetricServerNode.shared().getPort();
		http = RestClient.builder(new HttpHost("127.0.0.1", port)).build();
		try (ReportClient client = ReportClient.builder().addMasterMetric("127.0.0.1", port, "http").build()) {
			client.performTemplateUpdate("wavecrest", com.google.common.io.Resources.toString(
					com.google.common.io.Resources.getResource("wc/reporter/metric/config/wavecrest.template.json"), StandardCharsets.UTF_8));
			BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
			String[][] rows = { { "news", "Staff", "2024-01-01T10:00:00Z" }, { "news", "Staff", "2024-01-05T10:00:00Z" },
					{ "sports", "Staff", "2024-01-02T10:00:00Z" }, { "music", "VIP", "2024-01-02T10:00:00Z" },
					{ "games", "Staff", "2023-12-01T10:00:00Z" } };
			for (String[] r : rows) {
				bulk.add(new IndexRequest("wc-tmpl-2024.01").source(Map.of("category", r[0], "group", r[1], "datetime", r[2])));
			}
			client.performBulkInsert(bulk);
		}
	}

	@AfterAll
	static void close() throws Exception {
		http.close();
	}

	/** Runs the request on the indices of the index prefix, as the program's executors do. */
	private static JSONObject run(String prefix, RestRequest query) throws Exception {
		Request request = new Request(query.getMethod(), "/" + prefix + query.getPath());
		if (!query.getBody().isEmpty()) {
			request.setEntity(new NStringEntity(query.getBody(), ContentType.APPLICATION_JSON));
		}
		return new JSONObject(EntityUtils.toString(http.performRequest(request).getEntity()));
	}

	private static Map<Object, Object> distinct(DistinctValuesQuery query) throws Exception {
		return new AggregationParser("distinct_fields").extractHits(run("wc-tmpl-*/", query)).stream()
				.collect(Collectors.toMap(o -> o.get("key"), o -> o.get("totalhits")));
	}

	@Test
	void distinctValuesCountTheRangesRecordsWithoutVips() throws Exception {
		DistinctValuesQuery query = new DistinctValuesQuery("category", FROM, TO);
		query.setSampleSize(10);
		assertEquals(Map.of("news", 2, "sports", 1), distinct(query));
		query.filterGroups(List.of("Other"));
		assertEquals(Map.of(), distinct(query));
	}

	@Test
	void scrollPagesAreFollowedAndReleased() throws Exception {
		Query first = new Query() {
			public String getBody() {
				return "{\"size\":2,\"sort\":[\"datetime\"]}";
			}

			public String getPath() {
				return "_search";
			}

			public String getMethod() {
				return "POST";
			}
		};
		JSONObject page = run("wc-tmpl-*/", new ScrollIdOverrideRequest(first, "1m"));
		assertEquals(2, page.getJSONObject("hits").getJSONArray("hits").length());
		int seen = 2;
		while (true) {
			ScrollBatchQuery next = new ScrollBatchQuery(page.getString("_scroll_id"));
			next.setScrollWindow("1m");
			page = run("", next);
			int hits = page.getJSONObject("hits").getJSONArray("hits").length();
			if (hits == 0) {
				break;
			}
			seen += hits;
		}
		assertEquals(5, seen);
		assertTrue(run("", new DeleteScrollQuery(page.getString("_scroll_id"))).getBoolean("succeeded"));
	}

	@Test
	void scrollParameterIsSetOnAnyRequestPath() {
		Query query = new Query() {
			public String getBody() {
				return "";
			}

			public String getPath() {
				return path;
			}

			public String getMethod() {
				return "POST";
			}
		};
		path = "_search?scroll=1m&a=1";
		assertEquals("_search?scroll=2m&a=1", new ScrollIdOverrideRequest(query, "2m").getPath());
		path = "_search?a=1";
		assertEquals("_search?a=1&scroll=2m", new ScrollIdOverrideRequest(query, "2m").getPath());
		path = "_search";
		assertEquals("_search?scroll=2m", new ScrollIdOverrideRequest(query, "2m").getPath());
	}

	private static String path;
}
