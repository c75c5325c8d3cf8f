package wc.jetty.jal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.CfsData;
import wc.cf.server.cfs;
import wc.cf.server.cfsStartTest;

class jalReportSettingsTest {

	@BeforeAll
	static void start() throws Exception {
		cfsStartTest.start(cfsStartTest.copyInstall(cfsStartTest.freePort()));
	}

	@AfterAll
	static void stop() throws Exception {
		cfs.jettyServer.stop();
	}

	@Test
	void theReportLanguageSetIsReadBack() throws Exception {
		jalReportSettings settings = new jalReportSettings();
		assertTrue(settings.cfgSet(new HashMap<>(Map.of("language", "German"))));
		assertEquals("German", settings.cfgGet("language"));
	}

	@Test
	void theLastReportLanguageSetIsKeptAcrossASaveAndARestart() throws Exception {
		assertTrue(new jalReportSettings().cfgSet(new HashMap<>(Map.of("language", "French"))));
		assertTrue(CfsData.cfsConfig.putConfiguration());
		assertTrue(new jalReportSettings().cfgSet(new HashMap<>(Map.of("language", "Italian"))));
		new cfs().createConfiguration();
		CfsData.cfsConfig.loadDatabaseConfiguration();
		new CfsData();
		assertEquals("Italian", new jalAdministration().getServerInfo().get("report_language"));
		assertFalse(new jalReportSettings().cfgSet(new HashMap<>(Map.of("language", "Italian"))));
	}

	@Test
	void aCallWithoutALanguageLeavesIt() {
		jalReportSettings settings = new jalReportSettings();
		assertTrue(settings.cfgSet(new HashMap<>(Map.of("language", "Spanish"))));
		assertFalse(settings.cfgSet(new HashMap<>()));
		assertFalse(settings.cfgSet(new HashMap<>(Map.of("language", "Spanish"))));
	}

	@Test
	void advancedOptionsAreStoredAndReadBack() throws Exception {
		assertTrue(new JSONObject(jalReportSettings.getAdvancedOptions()).getBoolean("check_logfiles"));
		HashMap<String, String> options = new HashMap<>(Map.of("compress_reports", "TRUE", "check_logfiles", "no", "maxUrlsWithHyperlinks", "500"));
		jalReportSettings.setAdvancedOptions(options);
		JSONObject read = new JSONObject(jalReportSettings.getAdvancedOptions());
		assertTrue(read.getBoolean("compress_reports"));
		assertFalse(read.getBoolean("check_logfiles"));
		assertEquals(500, read.getInt("maxUrlsWithHyperlinks"));
		assertEquals("true", CfsData.reportStore.getValueOrDefault("compress.reports", ""));
	}

	@Test
	void filenameFormatIsStoredByIndexAndUnknownIndexGivesTheFirst() {
		jalReportSettings.setFilenameFormat("3");
		JSONObject format = new JSONObject(jalReportSettings.getFilenameFormat());
		assertEquals(format.getJSONArray("pulldown").getString(3), format.getString("default"));
		jalReportSettings.setFilenameFormat("99");
		format = new JSONObject(jalReportSettings.getFilenameFormat());
		assertEquals(format.getJSONArray("pulldown").getString(0), format.getString("default"));
	}
}
