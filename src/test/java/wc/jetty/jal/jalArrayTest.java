package wc.jetty.jal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import unnamed.ArrayCommands;
import unnamed.ArrayJettySynchronizeJob;
import unnamed.CfsData;
import unnamed.DeviceAddress;
import unnamed.utilSystem;
import wc.cf.server.cfs;
import wc.cf.server.cfsStartTest;
import wc.jetty.jal.cloud.DataManager;
import wc.reporter.metric.server.MetricServerNode;
import wc.utils.ad.adManager;
import wc.utils.array.arrayJettyUtilities;
import wc.utils.jobqueue.jobQueue;

/**
 * An array of two report servers on this machine: the primary runs in this JVM, the secondary is
 * a second server started as a child process on its own copy of install/ and its own port.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class jalArrayTest {

	static Path dir;
	static Path primary, secondary;
	static Process secondaryProcess;
	static String secondaryName;

	@BeforeAll
	static void startPrimaryAndSecondary() throws Exception {
		// the code names an array member by this machine's non-loopback address
		assumeTrue(utilSystem.getLocalAddress() != null, "no non-loopback IPv4 address");
		MetricServerNode.shared();
		// in the build folder: the running primary keeps writing there until the JVM ends
		dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "cfs");
		int secondaryPort = wc.cf.server.cfsStartTest.freePort();
		primary = install("primary", wc.cf.server.cfsStartTest.freePort());
		secondary = install("secondary", secondaryPort);
		Files.writeString(secondary.resolve("wc/cf/db/cfs.cfg"), "aliasName=secondary\n", StandardOpenOption.APPEND);
		secondaryName = utilSystem.getLocalAddress() + ":" + secondaryPort;
		startSecondary();
		System.setProperty("derby.system.home", primary.resolve("wc/cf/db").toString());
		cfs.main(new String[] { "x", primary.toString(), "cfs.cfg", "0" });
		await(() -> answers(secondaryPort), "the secondary did not start");
	}

	@AfterAll
	static void stop() throws Exception {
		if (secondaryProcess != null) {
			secondaryProcess.destroyForcibly().waitFor();
			cfs.jettyServer.stop();
		}
	}

	@Test
	@Order(1)
	void joinsTheSecondaryWhichTakesTheSettingsRestartsAndReportsItsStartup() throws Exception {
		new DataManager(DeviceAddress.fourSerial.getSerialNumber(), "admin").setDashboardTimeLimit("P6M");
		adManager.getInstance().schedTimeSet(5);
		adManager.getInstance().putConfiguration();
		JSONObject added = new JSONObject(new jalArray().add(new ArrayList<>(Collections.singletonList(secondaryName))));
		assertEquals("", added.getJSONArray("members").getJSONObject(0).getString("errorMsg"), added.toString());
		// the new secondary is synchronized: it takes the settings and restarts; without the service
		// wrapper it stops, and the test starts it again as the wrapper would
		assertTrue(secondaryProcess.waitFor(20, TimeUnit.SECONDS), "the secondary did not restart");
		assertEquals("P6M", new JSONObject(Files.readString(secondary.resolve("wc/cf/db/kvpairs.json")))
				.getString("KV_REPORTING_DASHBOARD_TIME_LIMIT"));
		// the files of the settings arrive too
		assertTrue(Files.readString(secondary.resolve("wc/cf/db/ldap.xml")).contains("<set schedTime=\"5\"/>"));
		assertTrue(jobQueue.getInstance().getAllJobs().stream().anyMatch(j -> j instanceof ArrayJettySynchronizeJob));
		startSecondary();
		await(() -> jobQueue.getInstance().getAllJobs().stream().noneMatch(j -> j instanceof ArrayJettySynchronizeJob),
				"the synchronize job did not hear of the secondary's startup");
	}

	@Test
	@Order(2)
	void theSecondaryRunsARemoteCommandAndReportsItsStatus() throws Exception {
		assertEquals(Boolean.FALSE, new ArrayCommands().getArrayState(secondaryName).get("isPrimary"));

		JSONArray sorted = new JSONArray(new jalArray().sortedArraysGet());
		assertTrue(sorted.getJSONObject(0).getBoolean("primary"), sorted.toString());
		JSONObject member = sorted.getJSONObject(1);
		assertEquals(secondaryName, member.getString("uniquename"));
		assertEquals(0, member.getInt("status"), member.toString());
	}

	@Test
	@Order(3)
	void transfersAFileFromTheSecondary() throws Exception {
		Path sent = secondary.resolve("wc/cf/db/arrayTransfer.txt");
		Files.writeString(sent, "from the secondary");
		arrayJettyUtilities.transferFile(sent.toString(), secondaryName, CfsData.cfsConfig, 0);
		Path received = primary.resolve("wc/cf/db/arrayTransfer.txt");
		await(() -> Files.exists(received), "no file transferred");
		assertEquals("from the secondary", Files.readString(received));
	}

	@Test
	@Order(4)
	void theSecondaryTakesTheSettingsSavedOnThePrimaryAndKeepsItsOwn() throws Exception {
		assertTrue(new jalAdministration().cfgSet(new HashMap<>(Map.of("session", "s1", "automaticupdatehour", "9"))));
		URL cfgGet = new URL("http://127.0.0.1:" + secondaryName.split(":")[1]
				+ "/jal.php?class=jalAdministration&method=cfgGet&arg%5B%5D=automaticupdatehour");
		await(() -> new String(cfgGet.openStream().readAllBytes()).equals("9"), "the secondary did not take the setting");
		Properties cfg = new Properties();
		await(() -> {
			cfg.clear();
			cfg.load(new StringReader(Files.readString(secondary.resolve("wc/cf/db/cfs.cfg"))));
			return "9".equals(cfg.getProperty("dlHour"));
		}, "the secondary did not store the setting");
		assertEquals("secondary", cfg.getProperty("aliasName"), cfg.toString());
		assertTrue(cfg.getProperty("restorePath").startsWith(secondary.toAbsolutePath().toString()), cfg.toString());
	}

	static void startSecondary() throws Exception {
		secondaryProcess = cfsStartTest.startProcess("wc.cf.server.cfs", secondary, "cf", dir.resolve("secondary.log"));
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void await(Check check, String message) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !check.ok(); Thread.sleep(200)) {
			assertTrue(System.currentTimeMillis() < end, message);
		}
	}

	static Path install(String name, int port) throws Exception {
		Path shipped = Paths.get("install"), to = dir.resolve(name);
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(shipped.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		Path db = to.resolve("wc/cf/db");
		Files.writeString(db.resolve("kvpairs.json"), new JSONObject().put("KV_INTERFACE_CONFIGURATION",
				"{\"http\":{\"enabled\":true,\"port\":" + port + "},\"https\":{\"enabled\":false,\"port\":0},"
						+ "\"options\":{\"forceredirect\":false}}").toString());
		return to;
	}

	static boolean answers(int port) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/array/file.php").openConnection();
			c.setConnectTimeout(1000);
			return c.getResponseCode() > 0;
		} catch (Exception e) {
			return false;
		}
	}
}
