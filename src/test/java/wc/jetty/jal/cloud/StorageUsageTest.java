package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wc.cf.server.cfs;
import wc.reporter.metric.server.MetricServerNode;

class StorageUsageTest {

	static Path install;

	@BeforeAll
	static void startTheReportServer() throws Exception {
		// in the build folder: the running server keeps writing there until the JVM ends
		install = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "cfs");
		Path shipped = Paths.get("install");
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = install.resolve(shipped.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(install.resolve("wc/cf/db/kvpairs.json"), new JSONObject().put("KV_INTERFACE_CONFIGURATION",
				"{\"http\":{\"enabled\":true,\"port\":" + port + "},\"https\":{\"enabled\":false,\"port\":0},"
						+ "\"options\":{\"forceredirect\":false}}").toString());
		System.setProperty("derby.system.home", install.resolve("wc/cf/db").toString());
		MetricServerNode.shared();
		cfs.main(new String[] { "x", install.toString(), "cfs.cfg", "0" });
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
