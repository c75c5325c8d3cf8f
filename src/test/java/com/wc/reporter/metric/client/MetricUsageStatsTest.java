package com.wc.reporter.metric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wc.reporter.metric.client.models.DailyCumulativeIndicesData;
import com.wc.reporter.metric.client.models.DailyCumulativeNodesData;
import com.wc.reporter.metric.client.models.MetricDateStats;
import com.wc.reporter.metric.client.models.MetricNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wc.reporter.metric.server.MetricServerNode;

class MetricUsageStatsTest {
	private static final LocalDateTime FROM = LocalDateTime.parse("2024-01-01T00:00:00");
	private static final LocalDateTime TO = LocalDateTime.parse("2024-01-31T00:00:00");
	private static int port;

	@BeforeAll
	static void load() throws Exception {
		port = MetricServerNode.shared().getPort();
		try (ReportClient client = ReportClient.builder().addMasterMetric("127.0.0.1", port, "http").build()) {
			BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
			bulk.add(new IndexRequest("wc-span-2024.01").source(Map.of("datetime", "2024-01-03T10:00:00Z")));
			bulk.add(new IndexRequest("wc-span-2024.01").source(Map.of("datetime", "2024-01-09T18:30:00Z")));
			Object[][] sizes = { { "2024-01-01T02:00:00+00:00", "wc-acme-2024.01", 100 }, { "2024-01-01T02:00:00+00:00", "wc-other-2024.01", 900 },
					{ "2024-01-02T02:00:00+00:00", "wc-acme-2024.01", 160 }, { "2024-01-02T14:00:00+00:00", "wc-acme-2024.01", 150 },
					{ "2024-01-03T02:00:00+00:00", "wc-acme-2024.01", 300 } };
			for (Object[] s : sizes) {
				bulk.add(new IndexRequest(".wc_metricusage_test").source(Map.of("datetime", s[0], "index", s[1], "size", s[2])));
			}
			Object[][] used = { { "2024-01-01T02:00:00", 1000 }, { "2024-01-02T02:00:00", 1500 }, { "2024-01-03T02:00:00", 1600 } };
			for (Object[] u : used) {
				bulk.add(new IndexRequest(".wc_metricnodeusage_test").source(Map.of("datetime", u[0], "node_host", "n1", "used_bytes", u[1])));
			}
			client.performBulkInsert(bulk);
		}
	}

	private static MetricClient metrics() {
		return MetricClient.newBuilder().addMasterMetric("127.0.0.1", port, "http").build();
	}

	@Test
	void recordSpanIsGivenInTheZoneAndEmptyWithoutRecords() throws Exception {
		try (MetricClient client = metrics()) {
			MetricDateStats stats = client.getMinMaxDate("wc-span-*", ZoneId.of("Europe/Berlin"));
			assertEquals("2024-01-03T11:00+01:00[Europe/Berlin]", stats.minDate().toString());
			assertEquals("2024-01-09T19:30+01:00[Europe/Berlin]", stats.maxDate().toString());
			MetricDateStats none = client.getMinMaxDate("wc-none-*", ZoneId.of("UTC"));
			assertNull(none.minDate());
			assertNull(none.maxDate());
		}
	}

	@Test
	void dailyIndexSizesOfThePatternsAndTheirGrowth() throws Exception {
		try (MetricClient client = metrics()) {
			DailyCumulativeIndicesData data = client.getDailyCummulativeIndicesStats(".wc_metricusage_test", FROM, TO, new String[] { "wc-acme-*" });
			assertEquals(3, data.getIndices().size());
			assertEquals(LocalDate.parse("2024-01-02"), data.getIndices().get(1).getDate());
			assertEquals(160, data.getIndices().get(1).getSize());
			assertEquals(100.0, data.getAverageDailyGrowth());
			assertEquals(560 / 3.0, data.getAverageDailySize());
		}
	}

	@Test
	void dailyIndexSizesPastTenThousandArchivedRecordsAreAllRead() throws Exception {
		try (ReportClient client = ReportClient.builder().addMasterMetric("127.0.0.1", port, "http").build()) {
			BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
			for (int i = 0; i <= 10000; i++) {
				String day = i < 10000 ? "2024-01-01T02:00:00+00:00" : "2024-01-02T02:00:00+00:00";
				bulk.add(new IndexRequest(".wc_metricusage_many").source(Map.of("datetime", day, "index", "wc-many-" + i, "size", 1)));
			}
			client.performBulkInsert(bulk);
		}
		try (MetricClient client = metrics()) {
			DailyCumulativeIndicesData data = client.getDailyCummulativeIndicesStats(".wc_metricusage_many", FROM, TO, new String[] { "wc-many-*" });
			assertEquals(2, data.getIndices().size());
			assertEquals(LocalDate.parse("2024-01-02"), data.getIndices().get(1).getDate());
		}
	}

	@Test
	void nodesAreListedWithTheirStorageGrowth() throws Exception {
		try (NodeClient client = NodeClient.newBuilder().addMasterMetric("127.0.0.1", port, "http").build()) {
			Collection<MetricNode> nodes = client.listNodes();
			assertEquals(1, nodes.size());
			MetricNode node = nodes.iterator().next();
			assertTrue(node.getTotal().getTotalBytes() >= node.getTotal().getAvailableBytes() && node.getTotal().getAvailableBytes() > 0);
			DailyCumulativeNodesData data = client.getDailyCummulativeNodesStats(".wc_metricnodeusage_test", FROM, TO, "n1");
			assertEquals(300.0, data.getAverageDailyGrowth());
			assertEquals(500.0, data.getPeakDailyGrowth().getValue());
			assertEquals(LocalDate.parse("2024-01-02"), data.getPeakDailyGrowth().getDate());
		}
	}
}
