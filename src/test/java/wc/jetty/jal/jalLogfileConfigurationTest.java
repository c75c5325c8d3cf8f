package wc.jetty.jal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.FileLogfileReader;
import unnamed.LogConfigurationEngine;
import unnamed.LogWriterSession;
import unnamed.ParserFactory;
import unnamed.SessionData;
import unnamed.WebLogRecord;
import wc.cf.server.cfs;
import wc.cf.server.cfsStartTest;
import wc.jetty.jal.cloud.LogfileConfiguration;
import wc.reporter.parser.LogRecord;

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

	@Test
	void theShippedTypesAreListedAndTheProxysOwnAccessLogReadsThroughItsType() throws Exception {
		JSONArray types = new JSONObject(new LogfileConfiguration("000").getNonDatabaseLogfileConfigs()).getJSONArray("configs");
		assertTrue(types.toList().containsAll(List.of("CyBlock Software", "CyBlock Appliance", "W3C Extended")), types.toString());

		Path logs = Files.createDirectories(install.resolve("proxy-logs"));
		LogWriterSession writer = new LogWriterSession(logs.toString(), "test");
		WebLogRecord hit = new WebLogRecord();
		hit.setAuthInfo(new SessionData("10.0.0.7", false, false));
		hit.setTimestamp(1767348000000L);
		hit.setMethod("GET");
		hit.setProtocol("HTTP/1.1");
		hit.setFullUrl("http://www.example.com/a?b=1");
		hit.setBytes(1234);
		hit.setStatusCode("404");
		hit.setContentType("text/html; charset=utf-8");
		hit.setUserAgent("Mozilla/5.0 (X11; Linux)");
		writer.addRecord(hit);
		writer.onDone();
		Path log;
		try (Stream<Path> files = Files.list(logs)) {
			log = files.findFirst().get();
		}

		LogRecord read = ParserFactory.createParser(LogConfigurationEngine.getInstance().getConfiguration("CyBlock Software"),
				new FileLogfileReader(log.toFile())).readRecord();
		assertEquals(1767348000000L, read.getDate().getTime());
		assertEquals("10.0.0.7", read.getIpAddress());
		assertEquals("http://www.example.com/a?b=1", read.getUrl());
		assertEquals(LogRecord.Result.FAILED, read.getResult());
		assertEquals(1234L, read.getBytes());
		assertEquals("text/html", read.getContentType());
		assertEquals("Mozilla/5.0 (X11; Linux)", read.getUseragent());
	}
}
