package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import wc.reporter.metric.server.MetricServerNode;

class MetricServicesTest {
	@Test
	void statusListsTheMetricServerNodesWithTheirVersion() throws Exception {
		MetricServerNode.shared();
		MetricServices services = new MetricServices();
		JSONArray servers = new JSONObject(services.getStatus()).getJSONArray("servers");
		assertEquals(1, servers.length());
		JSONObject node = servers.getJSONObject(0);
		assertEquals("7.17.24", node.getString("version"));
		assertTrue(node.getBoolean("primary"));
		assertFalse(node.getBoolean("update"));
		assertFalse(node.getBoolean("updating"));
		assertTrue(new JSONObject(services.checkMetricServerUpdateProgress(node.getString("id"))).getBoolean("complete"));
	}
}
