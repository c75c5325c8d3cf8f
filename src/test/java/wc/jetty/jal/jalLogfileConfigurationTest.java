package wc.jetty.jal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wc.cf.server.cfs;
import wc.cf.server.cfsStartTest;

class jalLogfileConfigurationTest {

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

	/** The console's two steps: the search job on the folder, then the configuration made from it. */
	private static void save(jalLogfileConfiguration console, String jobId, Path logs, String alias, String uid) throws Exception {
		JSONObject search = new JSONObject().put("jobId", jobId).put("user", "admin").put("type", "Squid").put("path", logs.toString());
		assertTrue(new JSONObject(console.startSearchJob(search.toString())).getBoolean("success"));
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (new JSONObject(console.getSearchJobData(jobId)).optString("status").startsWith("Validation process complete")) {
				break;
			}
		}
		JSONObject create = new JSONObject().put("jobId", jobId).put("alias", alias);
		if (uid != null) {
			create.put("uid", uid);
		}
		console.createLogfileConfiguration(create.toString());
	}

	@Test
	void aLogfileConfigurationIsCreatedChangedListedAndDeletedInItsXmlFile() throws Exception {
		Path logs = Files.createDirectories(install.resolve("squid-logs"));
		Path xml = install.resolve("wc/cf/db/logfilesManager.xml");
		jalLogfileConfiguration console = new jalLogfileConfiguration("000");

		save(console, "job-1", logs, "Proxy logs", null);
		JSONObject listed = new JSONObject(console.getLogfileConfigurations());
		assertEquals(1, listed.length(), listed.toString());
		String uid = listed.keys().next();
		assertEquals("Proxy logs", listed.getString(uid));
		assertTrue(Files.readString(xml).contains("Proxy logs"));

		save(console, "job-2", logs, "Squid proxy", uid);
		listed = new JSONObject(console.getLogfileConfigurations());
		assertEquals("Squid proxy", listed.getString(uid), listed.toString());
		assertEquals(1, listed.length());
		assertTrue(Files.readString(xml).contains("Squid proxy"));
		assertFalse(Files.readString(xml).contains("Proxy logs"));

		console.deleteLogfileConfiguration(uid);
		assertEquals(0, new JSONObject(console.getLogfileConfigurations()).length());
		assertFalse(Files.readString(xml).contains("Squid proxy"));
	}

	@Test
	void aSearchWithoutAJobIdIsRefused() throws Exception {
		assertEquals("Parameters did not include jobId.",
				new JSONObject(new jalLogfileConfiguration("000").startSearchJob("{\"path\":\"/nowhere\"}")).getString("error"));
	}
}
