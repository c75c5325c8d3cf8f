package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.CfsData;
import unnamed.ProductInitializer;
import wc.cf.server.cfsCfgMaster;
import wc.utils.utilProductPaths;

/** The network segments kept through the console. */
class NetworkingTest {

	@TempDir
	Path root;

	@Test
	void aRemovedSegmentIsNoLongerListed() throws Exception {
		ProductInitializer.initialize();
		utilProductPaths.reset(root.toString(), "cf");
		Files.createDirectories(Paths.get(utilProductPaths.getDbDirectory()));
		CfsData.cfsConfig = new cfsCfgMaster() {
		};
		Networking networking = new Networking("000");
		int office = new JSONObject(networking.addNetworkSegment(
				"{\"label\":\"Office\",\"rank\":1,\"ipspec\":{\"ipspectype\":\"HOST\",\"host\":\"10.0.0.5\"}}"))
				.getJSONObject("segment").getInt("ruleid");
		networking.addNetworkSegment("{\"label\":\"Lab\",\"rank\":2,\"ipspec\":{\"ipspectype\":\"HOST\",\"host\":\"10.1.0.5\"}}");

		JSONObject removed = new JSONObject(networking.removeNetworkSegment(office));
		assertTrue(removed.getBoolean("success"), removed.toString());
		assertEquals("Office", removed.getJSONObject("segment").getString("label"));

		JSONArray left = new JSONObject(networking.getNetworkSegments()).getJSONArray("segments");
		assertEquals(1, left.length(), left.toString());
		assertEquals("Lab", left.getJSONObject(0).getString("label"));
		assertTrue(new JSONObject(networking.removeNetworkSegment(office)).has("error"));
	}
}
