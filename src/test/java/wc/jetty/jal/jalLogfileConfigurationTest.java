package wc.jetty.jal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.Sum;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wc.reporter.metric.client.ReportClient;

import unnamed.CfsData;
import unnamed.LogWriterSession;
import unnamed.SessionData;
import unnamed.WebLogRecord;
import wc.cf.server.cfs;
import wc.cf.server.cfsCfgMaster;
import wc.cf.server.cfsStartTest;
import wc.jetty.jal.cloud.DataManager;
import wc.jetty.jal.cloud.LogfileConfiguration;
import wc.reporter.metric.server.MetricServerNode;
import wc.utils.xml.xmlLogfiles;

public class jalLogfileConfigurationTest {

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
	private static JSONObject save(jalLogfileConfiguration console, String jobId, String type, Path logs, String alias, String uid) throws Exception {
		JSONObject search = new JSONObject().put("jobId", jobId).put("user", "admin").put("type", type).put("path", logs.toString());
		assertTrue(new JSONObject(console.startSearchJob(search.toString())).getBoolean("success"));
		JSONObject found = null;
		// a queue thread started for a scheduled job first waits a minute
		for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			found = new JSONObject(console.getSearchJobData(jobId));
			// the job's own flag as well: between the queue and the run the status already reads complete
			if (found.optBoolean("completed") && found.optString("status").startsWith("Validation process complete")) {
				break;
			}
		}
		JSONObject create = new JSONObject().put("jobId", jobId).put("alias", alias);
		if (uid != null) {
			create.put("uid", uid);
		}
		console.createLogfileConfiguration(create.toString());
		return found;
	}

	/**
	 * Hits written the way the proxy writes its access log, one a minute from the time given, one a user given (null: not
	 * signed in), 1000 bytes and one more each; answers the file.
	 */
	static Path writeProxyLog(Path logs, long from, String... users) throws Exception {
		LogWriterSession writer = new LogWriterSession(logs.toString(), logs.getFileName().toString());
		for (int i = 0; i < users.length; i++) {
			WebLogRecord hit = new WebLogRecord();
			SessionData session = new SessionData("10.0.0.7", false, false);
			if (users[i] != null) {
				session.setCredentials(users[i], SessionData.AuthenticationType.BASIC);
			}
			hit.setAuthInfo(session);
			hit.setTimestamp(from + i * 60000L);
			hit.setMethod("GET");
			hit.setProtocol("HTTP/1.1");
			hit.setFullUrl("http://www.example.com/" + i + "?b=1");
			hit.setBytes(1000 + i);
			hit.setStatusCode("200");
			hit.setContentType("text/html; charset=utf-8");
			hit.setUserAgent("Mozilla/5.0 (X11; Linux)");
			writer.addRecord(hit);
		}
		writer.onDone();
		try (Stream<Path> files = Files.list(logs)) {
			return files.findFirst().get();
		}
	}

	/**
	 * A proxy log of the hits (see writeProxyLog) in a folder of the install, configured as the proxy's own log type and
	 * imported through the console; answers the configuration's uid once its records are in the metric store.
	 */
	public static String importProxyLog(Path install, String alias, long from, String... users) throws Exception {
		return importProxyLog(install, alias, false, from, users);
	}

	/** With reload, the configurations and their logfile listings are read back from their files before the import, as a start reads them. */
	static String importProxyLog(Path install, String alias, boolean reload, long from, String... users) throws Exception {
		Path logs = Files.createDirectories(install.resolve(alias.replace(' ', '-')));
		Path log = writeProxyLog(logs, from, users);
		jalLogfileConfiguration console = new jalLogfileConfiguration("000");
		JSONObject found = save(console, "job-" + alias, "CyBlock Software", logs, alias, null);
		assertEquals(1, found.getInt("valid"), found.toString());
		String uid = cfsCfgMaster.xmgr.getUidFromAlias(alias);
		if (reload) {
			cfsCfgMaster.xmgr.readXml();
		}
		try (ReportClient client = ReportClient.builder().addMasterMetric("127.0.0.1", MetricServerNode.shared().getPort(), "http").build()) {
			// the uid of a deleted configuration is handed out again, and its records stay in the store
			long before = client.performCount(new CountRequest("wc-" + uid + "-*")).getCount();
			console.importLogfiles(new ArrayList<>(List.of(uid + "_" + log)));
			long hits = before;
			for (long end = System.currentTimeMillis() + 30000; hits < before + users.length && System.currentTimeMillis() < end; Thread.sleep(200)) {
				try {
					hits = client.performCount(new CountRequest("wc-" + uid + "-*")).getCount();
				} catch (ElasticsearchStatusException shardsNotReadyYet) {
				}
			}
			assertEquals(before + users.length, hits);
		}
		return uid;
	}

	@Test
	void aLogfileConfigurationIsCreatedChangedListedAndDeletedInItsXmlFile() throws Exception {
		Path logs = Files.createDirectories(install.resolve("squid-logs"));
		Path xml = install.resolve("wc/cf/db/logfilesManager.xml");
		jalLogfileConfiguration console = new jalLogfileConfiguration("000");

		save(console, "job-1", "Squid", logs, "Proxy logs", null);
		JSONObject listed = new JSONObject(console.getLogfileConfigurations());
		assertEquals(1, listed.length(), listed.toString());
		String uid = listed.keys().next();
		assertEquals("Proxy logs", listed.getString(uid));
		assertTrue(Files.readString(xml).contains("Proxy logs"));

		save(console, "job-2", "Squid", logs, "Squid proxy", uid);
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

	/** A proxy log as the proxy writes it, through the console: type listed, search job, configuration, import into the metric store. */
	@Test
	void theProxysOwnAccessLogIsListedFoundValidAndImportedThroughItsShippedType() throws Exception {
		JSONArray types = new JSONObject(new LogfileConfiguration("000").getNonDatabaseLogfileConfigs()).getJSONArray("configs");
		assertTrue(types.toList().containsAll(List.of("CyBlock Software", "CyBlock Appliance", "W3C Extended")), types.toString());

		String uid = importProxyLog(install, "Proxy access log", 1767348000000L, new String[3]);

		SearchRequest sum = new SearchRequest("wc-" + uid + "-*").source(new SearchSourceBuilder().size(0).aggregation(AggregationBuilders.sum("bytes").field("bytes")));
		try (ReportClient client = ReportClient.builder().addMasterMetric("127.0.0.1", MetricServerNode.shared().getPort(), "http").build()) {
			double[] bytes = new double[1];
			client.performSearch(sum, response -> bytes[0] = ((Sum) response.getAggregations().get("bytes")).getValue());
			assertEquals(3003.0, bytes[0]);
		}
		new jalLogfileConfiguration("000").deleteLogfileConfiguration(uid);
	}

	/** A logfile listed but not yet imported before a restart is imported after it. */
	@Test
	void aLogfileListedBeforeAReloadIsImportedAfterIt() throws Exception {
		new jalLogfileConfiguration("000").deleteLogfileConfiguration(importProxyLog(install, "Reloaded proxy log", true, 1767348000000L, "ann", "bob"));
	}

	/** The log analyzer finds the type of a sample and shows its first record as the import reads it. */
	@Test
	void theAnalyzerShowsTheRecordOfAW3cExtendedSample() throws Exception {
		Path logs = Files.createDirectories(install.resolve("w3c-sample"));
		Files.writeString(logs.resolve("ex260102.log"), "#Fields: date time c-ip cs-username cs-method cs-uri sc-status sc-bytes\n"
				+ "2026-01-02 10:00:00 10.0.0.7 ann GET http://www.example.com/a 200 1234\n");
		LogfileConfiguration console = new LogfileConfiguration("000");
		String id = new JSONObject(console.startAnalyzeJob(new JSONObject().put("path", logs.toString()).toString())).getString("id");
		for (long end = System.currentTimeMillis() + 60000; !new JSONObject(console.checkAnalyzerJob(id)).optBoolean("complete")
				&& System.currentTimeMillis() < end; Thread.sleep(100)) {
		}
		JSONArray record = new JSONObject(console.getAnalyzeResults(id, "W3C Extended")).getJSONArray("records").getJSONArray(0);
		assertEquals(List.of("http://www.example.com/a", "ann", "10.0.0.7", 1234, "success"), record.toList().subList(1, 6));
	}

	@Test
	void aConfigurationWithoutATimeZoneReadsItsLogsInTheServersZone() throws Exception {
		JSONObject created = new JSONObject(new LogfileConfiguration("000").createLogfileConfiguration(
				new JSONObject().put("type", "W3C Extended").put("path", install.resolve("w3c-logs").toString()).put("alias", "W3C logs").toString()));
		assertTrue(created.optBoolean("success"), created.toString());
		xmlLogfiles saved = cfsCfgMaster.xmgr.getConfigFromAlias("W3C logs");
		assertEquals(ZoneId.systemDefault(), saved.getTimezoneId(ZoneId.systemDefault()));
		new jalLogfileConfiguration("000").deleteLogfileConfiguration(saved.uidGet());
	}

	@Test
	void theAutomaticImportScheduleIsSavedReadBackAndSeenByTheScheduler() throws Exception {
		jalLogfileConfiguration console = new jalLogfileConfiguration("000");
		console.scheduleImportData(new HashMap<>(Map.of("enable", "true", "frequency", "hourly", "xmlgenall", "all")));
		// kept in the settings file: read again as at a start
		assertTrue(CfsData.cfsConfig.readSettings());
		JSONObject read = new JSONObject(console.getScheduledImportsData());
		assertEquals(-2, read.getInt("import_data_time"), read.toString());
		assertTrue(read.getBoolean("import_data_all"));
		assertEquals(-2, CfsData.cfsConfig.getImportScheduleTime());
	}

	@Test
	void theDeleteJobRemovesALogfileThatEndsBeforeTheLimit() throws Exception {
		Path logs = Files.createDirectories(install.resolve("old-proxy-logs"));
		Path old = writeProxyLog(logs, 1577872800000L, null, null);
		jalLogfileConfiguration console = new jalLogfileConfiguration("000");
		save(console, "job-old", "CyBlock Software", logs, "Old proxy logs", null);

		String uid = cfsCfgMaster.xmgr.getUidFromAlias("Old proxy logs");
		assertTrue(new JSONObject(new DataManager("000", "admin").runDeleteJob()).getBoolean("success"));
		for (long end = System.currentTimeMillis() + 20000; Files.exists(old) && System.currentTimeMillis() < end; Thread.sleep(100)) {
		}
		assertFalse(Files.exists(old));
		console.deleteLogfileConfiguration(uid);
	}
}
