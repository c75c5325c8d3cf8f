package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wc.reporter.metric.client.ReportClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.core.CountRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.reporter.metric.server.MetricServerNode;

class MetricStoreMaintenanceTest {
	private static ReportClient client;

	@BeforeAll
	static void load() throws Exception {
		client = ReportClient.builder().addMasterMetric("127.0.0.1", MetricServerNode.shared().getPort(), "http").build();
		client.performTemplateUpdate("wavecrest", com.google.common.io.Resources.toString(
				com.google.common.io.Resources.getResource("wc/reporter/metric/config/wavecrest.template.json"), java.nio.charset.StandardCharsets.UTF_8));
		BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
		bulk.add(new IndexRequest("wc-acme-2024.01.01").source(Map.of("source", "/logs/a.log", "datetime", "2024-01-01T10:00:00Z")));
		bulk.add(new IndexRequest("wc-acme-2024.01.01").source(Map.of("source", "/logs/b.log", "datetime", "2024-01-01T11:00:00Z")));
		bulk.add(new IndexRequest("wc-gone-2024.01.01").source(Map.of("source", "/logs/c.log", "datetime", "2024-01-01T11:00:00Z")));
		client.performBulkInsert(bulk);
		try (org.elasticsearch.client.RestClient http = org.elasticsearch.client.RestClient.builder(new org.apache.http.HttpHost("127.0.0.1", MetricServerNode.shared().getPort())).build()) {
			http.performRequest(new org.elasticsearch.client.Request("PUT", "/wc-acme-2024.01.02"));
		}
	}

	private static void refresh() throws Exception {
		try (org.elasticsearch.client.RestClient http = org.elasticsearch.client.RestClient.builder(new org.apache.http.HttpHost("127.0.0.1", MetricServerNode.shared().getPort())).build()) {
			http.performRequest(new org.elasticsearch.client.Request("POST", "/_refresh"));
		}
	}

	private static Map<String, Long> indices() throws Exception {
		return new IndexStatsCollector().call().stream().filter(i -> i.getIndexName().startsWith("wc-"))
				.collect(Collectors.toMap(IndexStatsParser.IndexInfo::getIndexName, IndexStatsParser.IndexInfo::getDocsCount));
	}

	@Test
	void emptyIndicesArePurgedAndTheOthersKept() throws Exception {
		assertEquals(0L, indices().get("wc-acme-2024.01.02"));
		assertTrue(new EmptyIndicesPurgeJob().performJob());
		Map<String, Long> left = indices();
		assertFalse(left.containsKey("wc-acme-2024.01.02"), left.toString());
		assertTrue(left.containsKey("wc-acme-2024.01.01"), left.toString());
	}

	@Test
	void deletingALogRemovesOnlyItsRecords() throws Exception {
		String response = new DeleteLogDataTask(Path.of("/logs/a.log"), Optional.empty(), "acme").call();
		assertTrue(response.contains("\"deleted\":1"), response);
		refresh();
		assertEquals(1, client.performCount(new CountRequest("wc-acme-*")).getCount());
	}

	@Test
	void indexDeleterRemovesTheSourcesIndicesAndMetricFiles(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("gone-1"), "x");
		Files.writeString(dir.resolve("gone"), "x");
		new IndexDeleter(Optional.empty(), "gone", dir.toString()).call();
		assertFalse(indices().containsKey("wc-gone-2024.01.01"));
		assertFalse(Files.exists(dir.resolve("gone-1")));
		assertTrue(Files.exists(dir.resolve("gone")));
	}

	@Test
	void nodeStatisticsReportTheNodesStorage() throws Exception {
		Collection<NodeInfoParser.NodeInfo> nodes = new NodeStatsCallable().call();
		assertEquals(1, nodes.size());
		NodeInfoParser.NodeInfo node = nodes.iterator().next();
		assertTrue(node.getTotalBytes() > 0 && node.getUsedPercent() >= 0, node.toString());
	}

	@Test
	void anUnreachableServerFailsTheTaskWithAServerError() {
		String port = System.getProperty("wc.reporter.metric.esserver.port");
		System.setProperty("wc.reporter.metric.esserver.port", "1");
		try {
			assertThrows(EsException.class, () -> new DeleteLogDataTask(Path.of("/logs/b.log"), Optional.empty(), "acme").call());
		} finally {
			System.setProperty("wc.reporter.metric.esserver.port", port);
		}
	}
}
