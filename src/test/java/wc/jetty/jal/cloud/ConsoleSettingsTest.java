package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.DeviceAddress;
import unnamed.ServiceLocator;
import wc.cf.server.cfs;
import wc.cf.server.cfsStartTest;

/** The setup, data, time-zone and pairing console calls on cfs started on a copy of the install folder. */
class ConsoleSettingsTest {
	static final String SERVER = "444";
	static int consolePort;

	static Path install;

	@BeforeAll
	static void start() throws Exception {
		install = cfsStartTest.copyInstall(consolePort = cfsStartTest.freePort());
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

	/** The answer of the console page to a call, as text. */
	static String consoleCall(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + consolePort + "/jal.php?" + query).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(20000);
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void theConsolePageBuildsACloudClassWithItsIdentAndUserAndAnswersOnlyJson() throws Exception {
		// one constructor (the ident): the running server is ready
		assertTrue(new JSONObject(consoleCall("class=cloud.SystemInfo&method=getSystemStatus&new%5B%5D=" + SERVER)).getBoolean("ready"));
		// two constructors (ident; ident and user)
		JSONObject ports = new JSONObject(consoleCall("class=cloud.Setup&method=getInterfaceConfigurationValues&new%5B%5D=" + SERVER + "&new%5B%5D=admin"));
		assertEquals(consolePort, ports.getJSONObject("http").getInt("port"));
	}

	@Test
	void companyTimeZoneIsStoredAndAnUnknownZoneIsRefused() {
		assertTrue(new JSONObject(new TimeZones(SERVER).setCompanyTimeZoneId("Europe/Berlin")).getBoolean("success"));
		ServiceLocator.resetAll();
		assertEquals("Europe/Berlin", new JSONObject(new TimeZones(SERVER).getCompanyTimeZone()).getString("value"));

		JSONObject refused = new JSONObject(new TimeZones(SERVER).setCompanyTimeZoneId("Mars/Base"));
		assertTrue(refused.getString("error").startsWith("Invalid timezone Mars/Base"));
		assertEquals("Europe/Berlin", new JSONObject(new TimeZones(SERVER).getCompanyTimeZone()).getString("value"));
	}

	@Test
	void dataLimitsAreStoredAndBadRequestsAnswerAnError() {
		String request = new JSONObject().put("customer", SERVER).put("deloption", true).put("limit", "P30D").toString();
		assertTrue(new JSONObject(DataManager.setLogFileDeleteSettings(request)).getBoolean("success"));
		assertTrue(new JSONObject(DataManager.setDashboardLimit(new JSONObject().put("customer", SERVER).put("limit", "P7D").toString())).getBoolean("success"));
		ServiceLocator.resetAll();
		JSONObject read = new JSONObject(DataManager.getLogFileDeleteSettings(SERVER));
		assertEquals("P30D", read.getString("limit"));
		assertEquals("true", read.getString("deloption"));
		assertEquals("P7D", new JSONObject(DataManager.getDashboardLimit(SERVER)).getString("limit"));

		assertTrue(new JSONObject(DataManager.setLogFileDeleteSettings(new JSONObject().put("customer", SERVER).put("limit", "soon").toString()))
				.getString("error").contains("Unable to parse limit"));
		assertEquals("P30D", new JSONObject(DataManager.getLogFileDeleteSettings(SERVER)).getString("limit"));
		assertEquals("Customer not passed in", new JSONObject(DataManager.setDashboardLimit("{}")).getString("error"));
		assertTrue(new JSONObject(DataManager.runLogFileDeleteJob(new JSONObject().put("customer", SERVER).toString())).getBoolean("success"));
	}

	@Test
	void setupStoresCompanyAndEulaAndAnswersTheUnlicensedState() throws Exception {
		Setup setup = new Setup(SERVER, "admin");
		setup.setCompanyName("Example Org");
		assertEquals("Example Org", new Setup(SERVER).getCompanyName());
		assertTrue(SystemInfo.isEulaAcceptanceRequired(SERVER));
		assertTrue(new JSONObject(setup.setEulaAgreement(new JSONObject().put("agreed", true).put("login", "admin").toString())).getBoolean("success"));
		assertFalse(SystemInfo.isEulaAcceptanceRequired(SERVER));

		JSONObject licence = new JSONObject(setup.getLiscenceInformation());
		assertEquals("Evaluation", licence.getString("license_type"));
		assertEquals("UNKNOWN", licence.getString("exp_date"));
		assertEquals("0", licence.getString("licensed_users"));
		assertEquals("Example Org", licence.getString("company_name"));
		assertTrue(new JSONObject(setup.requestModuleLicense("office365")).getString("error").contains("refused"));
		assertFalse(new JSONObject(setup.isOffice365Enabled()).getBoolean("state"));
		assertEquals("Invalid file name", new JSONObject(setup.startSettingsImport("../cfs.cfg")).getString("error"));
	}

	@Test
	void aSettingsImportAnswersItsOwnStatus() throws Exception {
		Path uploads = Files.createDirectories(Path.of(FileUpload.getUploadDir(DeviceAddress.ofSerial(SERVER))));
		Files.writeString(uploads.resolve("bad.zip"), "not a zip");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(uploads.resolve("good.zip")))) {
			zip.putNextEntry(new ZipEntry("cf/db/gai/gai1.cfg"));
			zip.write(("Sales|4|Enterprise|1|-|Default|Default|Default|Default|Default|Default|Default|Default\n"
					+ "alice|0|Sales|4|ip|Default|Default|Default|Default|Default|10.0.0.5|Default|Default\n").getBytes(StandardCharsets.UTF_8));
		}
		Setup setup = new Setup(SERVER, "admin");
		assertEquals("completed", importStatus(setup, "good.zip").getString("status"));
		JSONObject bad = importStatus(setup, "bad.zip");
		assertEquals("error", bad.getString("status"));
		assertEquals("Bad ZIP format", bad.getString("message"));
	}

	/** Starts the import of an uploaded file and answers its status once it has ended. */
	private static JSONObject importStatus(Setup setup, String file) throws Exception {
		String job = new JSONObject(setup.startSettingsImport(file)).getString("jobid");
		for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
			JSONObject status = new JSONObject(setup.getSettingsImportStatus(job));
			if (!status.getString("status").equals("started") && !status.getString("status").equals("processing")
					|| System.currentTimeMillis() > end) {
				return status;
			}
		}
	}

	@Test
	void administrationAnswersTheServerStateAndProfilesTheCustomer() throws Exception {
		WavecrestAdministration admin = new WavecrestAdministration();
		JSONObject system = new JSONObject(admin.getSystemInformation());
		assertEquals(1, system.getInt("overall_status_severity"));
		assertTrue(WavecrestAdministration.isLicenseExpiringInThirtyDays(SERVER));
		JSONObject reporting = new JSONObject(admin.getCustomerDataReporting(SERVER)).getJSONObject("customer");
		assertEquals(444, reporting.getInt("key"));
		assertEquals("active", reporting.getString("reporting"));

		assertEquals("1", new JSONObject(admin.startProfiling(SERVER)).getString("success"));
		assertEquals("1", new JSONObject(admin.stopProfiling(SERVER)).getString("success"));
		assertTrue(Files.exists(install.resolve("wc/cf/log/sprofile.html")));
		assertFalse(admin.getIPTablesDump().contains("Windows"), "a Linux server lists its iptables rules");
	}

	@Test
	void interfacePortsNeedOneEnabledAndTwoDifferentPorts() throws Exception {
		Setup setup = new Setup(SERVER, "admin");
		JSONObject before = new JSONObject(setup.getInterfaceConfigurationValues());
		assertEquals(consolePort, before.getJSONObject("http").getInt("port"), "read from the stored key/value pairs");
		String none = new JSONObject().put("http", new JSONObject().put("enabled", false)).toString();
		assertEquals("At least 1 port enabled required", new JSONObject(setup.setInterfaceConfigurationValues(none)).getJSONArray("error").getString(0));
		JSONObject same = new JSONObject().put("http", new JSONObject().put("enabled", true).put("port", 8080))
				.put("https", new JSONObject().put("enabled", true).put("port", 8080));
		assertEquals("HTTP and HTTPS ports required to be unique",
				new JSONObject(setup.setInterfaceConfigurationValues(same.toString())).getJSONArray("error").getString(0));
		try (ServerSocket taken = new ServerSocket(0)) {
			String busy = new JSONObject().put("http", new JSONObject().put("enabled", true).put("port", taken.getLocalPort())).toString();
			assertEquals("HTTP port is in Use", new JSONObject(setup.setInterfaceConfigurationValues(busy)).getJSONArray("error").getString(0));
		}
		assertEquals(before.toString(), new JSONObject(setup.getInterfaceConfigurationValues()).toString());
	}

	@Test
	void aGeneratedAccessKeyIsPairedAndListed() throws Exception {
		InterProductCommunication link = new InterProductCommunication(SERVER);
		String key = new JSONObject(link.generateNewKey()).getString("key");
		JSONObject set = new JSONObject(link.setAccessKey(new JSONObject().put("accesskey", key).put("cloudserver", "127.0.0.1").toString()));
		assertEquals(key, set.getString("newconfigid"));
		JSONArray pairings = new JSONObject(link.getCurrentStatus()).getJSONArray("pairings");
		assertEquals(key, pairings.getJSONObject(0).getString("id"));
		assertEquals("Invalid Access Key", new JSONObject(link.setAccessKey(new JSONObject().put("accesskey", "nonsense").toString())).getString("error"));
		assertEquals("Access Key Required", new JSONObject(link.setAccessKey("{}")).getString("error"));
	}
}
