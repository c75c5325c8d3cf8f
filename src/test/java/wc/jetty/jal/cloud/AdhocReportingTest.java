package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.xcontent.XContentType;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wc.reporter.metric.client.ReportClient;

import wc.reporter.metric.server.MetricServerNode;
import wc.utils.utilBase64;

class AdhocReportingTest {

	@BeforeAll
	static void storeRecords() throws Exception {
		int port = MetricServerNode.shared().getPort();
		try (ReportClient client = ReportClient.builder().addMasterMetric("127.0.0.1", port, "http").setTimeout(30_000).build()) {
			BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
			for (String user : new String[] { "ann", "bob", "ann" }) {
				bulk.add(new IndexRequest("wc-adhoc-2024.01.02").source(Map.of("user", user, "datetime", "2024-01-02T10:00:00Z"), XContentType.JSON));
			}
			assertFalse(client.performBulkInsert(bulk).hasFailures());
		}
	}

	private static JSONObject waitForResults(AdhocReporting reporting, String id) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (new JSONObject(reporting.checkReportJob(id)).getBoolean("complete")) {
				return new JSONObject(reporting.getReportResults(id));
			}
			Thread.sleep(100);
		}
		fail("report job " + id + " did not finish");
		return null;
	}

	@Test
	void adhocQueryRunsOnTheMetricStoreAndIsCollectedOnce() throws Exception {
		AdhocReporting reporting = new AdhocReporting("444", "admin");
		JSONObject request = new JSONObject()
				.put("query", "{\"size\":0,\"query\":{\"term\":{\"user.keyword\":\"ann\"}}}")
				.put("path", utilBase64.base64EncodeUrl("adhoc"));
		JSONObject submitted = new JSONObject(reporting.submitReport(request.toString()));
		assertTrue(submitted.getBoolean("success"), submitted.toString());

		JSONObject results = waitForResults(reporting, submitted.getString("id"));
		assertTrue(results.getBoolean("success"), results.toString());
		assertEquals(2, results.getJSONObject("response").getJSONObject("hits").getJSONObject("total").getInt("value"));

		assertTrue(new JSONObject(reporting.getReportResults(submitted.getString("id"))).has("error"));
	}

	@Test
	void requestWithoutQueryIsRefused() {
		JSONObject answer = new JSONObject(new AdhocReporting("444", "admin").submitReport("{\"method\":\"GET\"}"));
		assertTrue(answer.getString("error").startsWith("Invalid report request."));
	}
}
