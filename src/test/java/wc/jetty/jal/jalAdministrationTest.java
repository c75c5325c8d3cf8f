package wc.jetty.jal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import unnamed.ClassificationIoManager;
import unnamed.CfsData;
import wc.cf.server.cfs;
import wc.cf.server.cfsStartTest;
import wc.jetty.jal.cloud.InterfaceErrors;
import wc.jetty.jal.cloud.LogonAccounts;
import wc.jetty.jal.cloud.WavecrestAdministration;

/** The administration console calls on cfs started on a copy of the install folder. */
class jalAdministrationTest {
	@RegisterExtension
	static final GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

	static Path install;
	static int consolePort;

	@BeforeAll
	static void start() throws Exception {
		install = cfsStartTest.copyInstall(consolePort = cfsStartTest.freePort());
		Files.writeString(install.resolve("wc/cf/db/cfs.cfg"), "memorySetting=2048\n", StandardOpenOption.APPEND);
		cfsStartTest.start(install);
	}

	@AfterAll
	static void stop() throws Exception {
		cfs.jettyServer.stop();
		// best effort: the server's threads outlive the test and may still write to the folder
		try (Stream<Path> files = Files.walk(install)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException | UncheckedIOException e) {
			// left for the system's temp cleanup
		}
	}

	private static Properties savedFile() throws Exception {
		Properties saved = new Properties();
		try (var in = Files.newInputStream(install.resolve("wc/cf/db/cfs.cfg"))) {
			saved.load(in);
		}
		return saved;
	}

	@Test
	void settingsAreSavedToTheConfigurationFileAndReadBack() throws Exception {
		jalAdministration admin = new jalAdministration();
		assertTrue(admin.cfgSet(new HashMap<>(Map.of("session", "s1", "automaticupdate", "true", "automaticupdatehour", "5",
				"automaticupdateampm", "p.m."))));
		assertEquals("5", jalAdministration.cfgGet("automaticupdatehour"));
		assertEquals("pm", jalAdministration.cfgGet("automaticupdateampm"));
		assertEquals("true", jalAdministration.cfgGet("automaticupdate"));

		assertTrue(new JSONObject(admin.setEmail(new HashMap<>(Map.of("session", "s1", "adminEmail", "admin@example.test",
				"emailServer", "127.0.0.1", "emailPort", "2525", "emailUsername", "mailer", "emailPassword", "s3cret")))).getBoolean("result"));
		assertEquals("mailer", jalAdministration.cfgGet("emailUsername"));
		assertEquals("s3cret", jalAdministration.cfgGet("emailPassword"));
		Map<String, String> email = admin.getEmail();
		assertEquals("admin@example.test", email.get("email_admin_address"));
		assertEquals("127.0.0.1", email.get("email_server"));

		assertTrue(admin.setDownloadSettings(new HashMap<>(Map.of("session", "s1", "useHttpProxy", "true",
				"httpProxyHost", "127.0.0.1", "httpProxyPort", "3128", "httpProxyDomain", "CORP", "httpProxyUsername", "bob"))));
		assertEquals(true, jalAdministration.cfgGet("useHttpProxy"));
		assertEquals("127.0.0.1", jalAdministration.cfgGet("httpProxyHost"));
		assertEquals("CORP", jalAdministration.cfgGet("httpProxyDomain"));
		assertEquals("bob", jalAdministration.cfgGet("httpProxyUsername"));

		String list = install.resolve("wc/cf/db/plugin/data/mylist").toString();
		assertTrue(admin.cfgSet(new HashMap<>(Map.of("session", "s1", "urllistfilename", list))));
		assertEquals(list, jalAdministration.cfgGet("urllistfilename"));

		Properties saved = savedFile();
		assertEquals("5", saved.getProperty("dlHour"));
		assertEquals("admin@example.test", saved.getProperty("emailAddressAdministratorTo"));
		assertEquals("3128", saved.getProperty("httpProxyPort"));
	}

	@Test
	void aTestMailGoesOutThroughTheGivenServerAndMissingValuesAreNamed() throws Exception {
		JSONObject mail = new JSONObject().put("adminEmail", "admin@example.test").put("emailServer", "127.0.0.1")
				.put("emailPort", String.valueOf(smtp.getSmtp().getPort()));
		JSONObject sent = new JSONObject(new jalAdministration().testEmail(mail.toString()));
		assertEquals("email_100", sent.getString("message"), sent.toString());
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		assertEquals("admin@example.test", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		assertEquals("email_003", new JSONObject(new jalAdministration().testEmail(mail.put("emailServer", "").toString())).getString("message"));
	}

	@Test
	void aTestMailWithTheAliasOptionGoesFromTheAdministratorsAddressWhenNoSenderIsSet() throws Exception {
		jalAdministration admin = new jalAdministration();
		assertTrue(admin.setEmailFrom(new HashMap<>(Map.of("session", "s1", "adminEmailFrom", ""))));
		String port = String.valueOf(smtp.getSmtp().getPort());
		assertTrue(new JSONObject(admin.setEmail(new HashMap<>(Map.of("session", "s1", "adminEmail", "admin@example.test",
				"emailServer", "127.0.0.1", "emailPort", port)))).getBoolean("result"));
		JSONObject mail = new JSONObject().put("adminEmail", "admin@example.test").put("emailServer", "127.0.0.1")
				.put("emailPort", port).put("emailAlias", "true");
		JSONObject sent = new JSONObject(admin.testEmail(mail.toString()));
		assertEquals("email_100", sent.getString("message"), sent.toString());
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		assertEquals("admin@example.test", smtp.getReceivedMessages()[0].getFrom()[0].toString());
	}

	@Test
	void consoleErrorReportsAreMailedToTheAdministratorAndToSupportThroughAServerWithoutLogin() throws Exception {
		jalAdministration admin = new jalAdministration();
		assertTrue(new JSONObject(admin.setEmail(new HashMap<>(Map.of("session", "s1", "adminEmail", "admin@example.test",
				"emailServer", "127.0.0.1", "emailPort", String.valueOf(smtp.getSmtp().getPort()))))).getBoolean("result"));
		assertTrue(admin.setEmailFrom(new HashMap<>(Map.of("session", "s1", "adminEmailFrom", "server@example.test"))));
		JSONObject report = new JSONObject().put("cloud", false).put("username", "admin").put("timestamp", "now")
				.put("errortype", "js").put("stacktrace", "at page.js:1").put("comments", "none");

		assertTrue(new JSONObject(InterfaceErrors.submitInterfaceError(report.put("tosupport", false).put("ref", "r1").toString())).getBoolean("success"));
		assertTrue(new JSONObject(InterfaceErrors.submitInterfaceError(report.put("tosupport", true).put("ref", "r2").toString())).getBoolean("success"));
		assertTrue(smtp.waitForIncomingEmail(10000, 2));
		Map<String, String> bodies = new HashMap<>();
		for (var m : smtp.getReceivedMessages()) {
			bodies.put(m.getAllRecipients()[0].toString(), GreenMailUtil.getBody(m));
		}
		assertTrue(bodies.get("admin@example.test").contains("ref: r1"), bodies.toString());
		assertTrue(bodies.get("support@vendor.example").contains("ref: r2"), bodies.toString());
	}

	@Test
	void aPasswordResetIsMailedToAnAccountWhoseLogonNameIsNotItsAddress() throws Exception {
		assertTrue(new JSONObject(new jalAdministration().setEmail(new HashMap<>(Map.of("session", "s1", "adminEmail", "admin@example.test",
				"emailServer", "127.0.0.1", "emailPort", String.valueOf(smtp.getSmtp().getPort()))))).getBoolean("result"));
		new LogonAccounts("000").addAccessAccount(new JSONObject().put("acctname", "ann").put("email", "ann@example.test").put("type", "admin").toString());
		assertTrue(smtp.waitForIncomingEmail(10000, 1), "the new account's mail");

		assertEquals("1", new JSONObject(new WavecrestAdministration().resetUserPasswordByEmail("ann@example.test", false)).getString("success"));
		assertTrue(smtp.waitForIncomingEmail(10000, 2));
		var reset = smtp.getReceivedMessages()[1];
		assertEquals("ann@example.test", reset.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(reset).contains("reset the password of your logon account ann"), GreenMailUtil.getBody(reset));
	}

	@Test
	void theMemorySettingIsReadBackAndAnUnchangedValueQueuesNoRestart() {
		jalAdministration admin = new jalAdministration();
		assertEquals("2048", jalAdministration.cfgGet("memorySetting"));
		assertEquals("No change in memory setting.", new JSONObject(admin.setMemory("2048")).getString("error"));
		assertEquals("Invalid memory setting.", new JSONObject(admin.setMemory(null)).getString("error"));
	}

	@Test
	void otherwiseReportSettingsAreReadBackAndTwelveHourTimesBecomeDayHours() throws Exception {
		jalAdministration admin = new jalAdministration();
		admin.setOtherwise(new HashMap<>(Map.of("participate", "1", "scheduleDayOfWeek", "Tuesday", "scheduleHour", "7",
				"scheduleAmPm", "PM", "email", "otherwise@example.test")));
		assertEquals(true, jalAdministration.cfgGet("otherwiseenabled"));
		assertEquals("Tuesday", jalAdministration.cfgGet("otherwiseday"));
		assertEquals(19, jalAdministration.cfgGet("otherwisehour"));
		assertEquals("otherwise@example.test", jalAdministration.cfgGet("otherwiseemail"));

		admin.setOtherwise(new HashMap<>(Map.of("scheduleHour", "12", "scheduleAmPm", "AM")));
		assertEquals(false, jalAdministration.cfgGet("otherwiseenabled"));
		assertEquals(0, jalAdministration.cfgGet("otherwisehour"));
		assertEquals("Tuesday", savedFile().getProperty("otherwiseDay"));
	}

	@Test
	void otherwiseReportsTurnedOnWithoutAnHourAreScheduled() throws Exception {
		jalAdministration admin = new jalAdministration();
		CfsData.cfsConfig.otherwiseHourSet(null);
		admin.setOtherwise(new HashMap<>(Map.of("participate", "1", "scheduleDayOfWeek", "Friday")));
		assertNotNull(CfsData.otherwiseReportTimer);
		admin.setOtherwise(new HashMap<>(Map.of("participate", "0")));
	}

	@Test
	void aKeyEnteredOnAnUnlicensedServerIsRefusedAndTheServerStaysUnkeyed() throws Exception {
		jalAdministration admin = new jalAdministration();
		assertFalse(admin.setLicense(new HashMap<>(Map.of("session", "s2", "orgname", "Example Org", "alias", "box1",
				"serial", "40001", "key", "ABCD-EFGH-IJKL"))));
		assertNotNull(jalCommon.getErrorCode("s2"), "the refusal is reported to the session");
		Map<String, Object> licence = admin.getLicense();
		assertEquals(false, licence.get("license_is_keyed"));
		assertEquals(true, licence.get("license_eval"));
		assertEquals("WARNING", licence.get("license_status"));
		assertTrue(jalAdministration.isActivationKeyWarning());
		assertFalse(jalAdministration.isActivationKeyError());
		assertEquals("Example Org", jalAdministration.cfgGet("orgname"));
	}

	@Test
	void aRestorePointIsWrittenToTheRestoreFolderAndListed() throws Exception {
		jalAdministration admin = new jalAdministration();
		assertEquals("1", new JSONObject(admin.createRestorePointNow()).getString("success"));
		JSONObject point = new JSONObject(admin.getRestorePoints()).getJSONArray("restore_points").getJSONObject(0);
		assertTrue(point.getBoolean("restore_config"));
		try (ZipFile zip = new ZipFile(install.resolve("wc/cf/db/restore").resolve(point.getString("restore_filename")).toFile())) {
			assertTrue(zip.getEntry("info.txt") != null && zip.getEntry("wc/cf/db/cfs.cfg") != null);
		}
	}

	@Test
	void addedClassificationPoliciesAreReadBackFromTheirFile() throws Exception {
		jalClassificationPolicies policies = new jalClassificationPolicies();
		assertTrue(policies.addClassificationPolicy("Strict", new HashMap<>()).isSuccess());
		// read again as the start reads it
		new ClassificationIoManager().readIn();
		assertTrue(policies.getAllClassificationPolicyNames(0).contains("Strict"));
		assertEquals(3, policies.getClassifications().size());
		assertTrue(policies.addClassificationPolicy("Loose", new HashMap<>()).isSuccess());
	}

	@Test
	void commonCallsNameTheInstallAndItsDatabase() {
		Map<String, String> data = new jalCommon().getInstallData();
		assertEquals(install.resolve("wc/cf/db/cfs.cfg").toString(), data.get("config_file"));
		assertEquals("http://localhost:" + consolePort, data.get("url"));
		assertEquals(0, new jalCommon().getServerConfiguration().get("num_logfile_configurations"));
		assertTrue(new jalAdministration().getDatabaseInformation().get("db_product_name_version").startsWith("Apache Derby"));
	}

	@Test
	@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void directoryListingShowsTheFoldersOfAPathAndFallsBackToTheRoot() {
		JSONObject listing = new JSONObject(jalCommon.getDirectoryListing(install.resolve("wc").toString(), ""));
		JSONObject first = listing.getJSONArray("tree").getJSONObject(0);
		assertEquals("cf", first.getString("name"));
		assertTrue(first.getBoolean("isdir"));
		assertEquals(install.resolve("wc/cf") + "/", first.getString("path"));

		JSONObject missing = new JSONObject(jalCommon.getDirectoryListing(install.resolve("none").toString(), ""));
		assertEquals(install + "/", missing.getString("currentfolder"));
	}
}
