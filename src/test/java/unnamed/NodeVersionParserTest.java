package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class NodeVersionParserTest {

	@Test
	void nodeUsageIsReadAndReportedInUnits() {
		List<NodeVersionParser.NodeVersion> nodes = new NodeVersionParser().parse(
				"[{\"id\":\"a1\",\"n\":\"metric-vm\",\"ip\":\"127.0.0.1\",\"v\":\"7.17.24\",\"dt\":\"2048\",\"du\":\"1536\",\"d\":\"512\",\"dup\":\"75\",\"hc\":\"1\",\"rc\":\"0.5\",\"rm\":\"1024\",\"cpu\":\"3\"}]");
		JSONObject json = nodes.get(0).toJson();
		assertEquals("metric-vm", json.getString("name"));
		assertEquals(String.format("%.1f GB", 2.0), json.getString("diskTotal"));
		assertEquals(String.format("%.1f GB", 1.5), json.getString("diskUsed"));
		assertEquals(75.0, json.getDouble("diskUsedPercent"));
		assertEquals(String.format("%.1f kB", 512.0), json.getString("memoryUsed"));
	}

	@Test
	void aMalformedAnswerGivesNoNodes() {
		assertTrue(new NodeVersionParser().parse("{not json").isEmpty());
	}
}
