package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wc.cf.server.cfs;
import wc.cf.server.cfsStartTest;

class StorageUsageTest {

	static Path install;

	@BeforeAll
	static void startTheReportServer() throws Exception {
		install = cfsStartTest.copyInstall(cfsStartTest.freePort());
		cfsStartTest.start(install);
	}

	@AfterAll
	static void stopConsole() throws Exception {
		cfs.jettyServer.stop();
	}

	@Test
	void diskUsageListsThisServerThenEachMetricNode() {
		JSONObject usage = new JSONObject(SystemInfo.getDiskUsage());
		assertTrue(usage.getBoolean("success"));
		JSONArray disks = usage.getJSONArray("disks");
		assertEquals(2, disks.length(), disks.toString());
		for (int i = 0; i < disks.length(); i++) {
			JSONObject disk = disks.getJSONObject(i);
			assertFalse(disk.has("error"), disk.toString());
			assertTrue(disk.getString("usepercent").matches("[\\d.]+%"), disk.toString());
			assertTrue(disk.getString("totalspace").matches("[\\d.,]+ [kMGTPE]?B"), disk.toString());
		}
		assertEquals("127.0.0.1", disks.getJSONObject(1).getString("ip"));
	}

	@Test
	void theDashboardShowsTheStorageOfEachMetricNodeToAnAdministrator() {
		JSONArray nodes = new JSONObject(new StorageUsage("000", "").getDashboardDiskUsage()).getJSONArray("data");
		assertEquals(1, nodes.length(), nodes.toString());
		assertTrue(nodes.getJSONObject(0).getString("title").startsWith("Metric Server: "));
		JSONArray tiles = nodes.getJSONObject(0).getJSONArray("tiles");
		assertEquals("Storage Remaining", tiles.getJSONObject(0).getJSONArray("content").getString(0));
		assertTrue(tiles.getJSONObject(0).getJSONArray("content").getString(1).matches(".+ \\([\\d.]+%\\)"), tiles.toString());
		assertEquals("Total Storage", tiles.getJSONObject(1).getJSONArray("content").getString(0));

		// another company's dashboard needs a known administrator account
		JSONObject refused = new JSONObject(new StorageUsage("4711", "nobody").getDashboardDiskUsage());
		assertEquals("Authentication required (nobody)", refused.getString("error"));
		assertEquals(0, refused.getJSONArray("data").length());
	}
}
