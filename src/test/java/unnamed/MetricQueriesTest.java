package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wc.reporter.metric.client.ReportClient;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wc.reporter.metric.server.MetricServerNode;

class MetricQueriesTest {
	@BeforeAll
	static void load() throws Exception {
		try (ReportClient client = ReportClient.builder().addMasterMetric("127.0.0.1", MetricServerNode.shared().getPort(), "http").build()) {
			client.performTemplateUpdate("wavecrest", com.google.common.io.Resources.toString(
					com.google.common.io.Resources.getResource("wc/reporter/metric/config/wavecrest.template.json"), java.nio.charset.StandardCharsets.UTF_8));
			BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
			String[][] rows = { { "news", "2024-01-01T10:00:00Z" }, { "news", "2024-01-05T10:00:00Z" }, { "sports", "2024-01-02T10:00:00Z" } };
			for (String[] r : rows) {
				bulk.add(new IndexRequest("wc-query-2024.01").source(Map.of("category", r[0], "datetime", r[1], "group", "Staff")));
			}
			client.performBulkInsert(bulk);
		}
	}

	@Test
	void distinctValuesCountRecordsAndMarkThoseOfTheSelectableRange() throws Exception {
		List<DistinctMetricValuesGetter.DistinctValue> values = new ArrayList<>(new DistinctMetricValuesGetter("query", "category")
				.withDisplayNames(Map.of("category", "Category", "news", "News"))
				.withDateRange(ZonedDateTime.parse("2024-01-01T00:00:00Z"), ZonedDateTime.parse("2024-01-31T00:00:00Z"))
				.withSelectableRange(Optional.of(ZonedDateTime.parse("2024-01-04T00:00:00Z")), Optional.of(ZonedDateTime.parse("2024-01-06T00:00:00Z")))
				.withIncludeTop(true).call());
		assertEquals("Top Category", values.get(0).key());
		values.sort((a, b) -> a.value().compareTo(b.value()));
		assertEquals(List.of("", "news", "sports"), values.stream().map(DistinctMetricValuesGetter.DistinctValue::value).toList());
		assertEquals("News", values.get(1).key());
		assertEquals(2L, values.get(1).docCount());
		assertTrue(values.get(1).isSelectable());
		assertTrue(!values.get(2).isSelectable());
	}

	@Test
	void pagedQueryFollowsTheScrollPageByPage() throws Exception {
		Query query = new Query() {
			public String getBody() {
				return "{\"size\":1,\"sort\":[\"datetime\"]}";
			}

			public String getPath() {
				return "_search";
			}

			public String getMethod() {
				return "POST";
			}
		};
		PagedQueryClient pages = new PagedQueryClient(HttpQueryClient::new, ServiceLocator.createMetricReporter("query"));
		List<String> categories = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			new JSONObject(pages.fetchPage(query)).getJSONObject("hits").getJSONArray("hits")
					.forEach(h -> categories.add(((JSONObject) h).getJSONObject("_source").getString("category")));
		}
		pages.close();
		assertEquals(List.of("news", "sports", "news"), categories);
	}
}
