package wc.cyblock.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import wc.cf.server.cfsStartTest;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.CfsData;
import unnamed.DeviceAddress;
import unnamed.JobDefaults;
import unnamed.ServiceLocator;
import wc.cf.server.cfs;
import wc.jetty.jal.jalCategories;
import wc.jetty.jal.jalReportsPolicy;
import wc.jetty.jal.cloud.Filtering;
import wc.jetty.jal.cloud.ListModifications;
import wc.jetty.jal.cloud.LogonAccounts;
import wc.jetty.jal.cloud.WebRealTimeMonitor;
import wc.reporter.metric.server.MetricServerNode;
import wc.utils.jobqueue.jobQueue;
import wc.utils.war.warFileHandler;

public class cbsStartTest {

	private static HttpServer site;
	private static int proxyPort;

	@AfterAll
	static void stop() throws Exception {
		cfs.jettyServer.stop();
		site.stop(0);
	}

	/**
	 * A copy of install/ in the given folder (files already there are kept), with the console on the
	 * port given, the proxy on a free port and proxy authentication turned off for every address;
	 * returns the proxy port.
	 */
	public static int copyInstall(Path install, int consolePort) throws Exception {
		Path shipped = Paths.get("install");
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = install.resolve(shipped.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else if (!Files.exists(to)) {
					Files.copy(p, to);
				}
			}
		}
		// the shipped list as a download of today leaves it: a list older than 45 days is refused
		warFileHandler list = new warFileHandler(install.resolve("wc/cyblock/plugin/data/data.war").toString());
		list.openOutputStream("/Lists/" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "/rules.data").close();
		list.close();
		Path db = install.resolve("wc/cyblock/db");
		Files.writeString(db.resolve("kvpairs.json"), new JSONObject().put("KV_INTERFACE_CONFIGURATION",
				"{\"http\":{\"enabled\":true,\"port\":" + consolePort + "},\"https\":{\"enabled\":false,\"port\":0},"
						+ "\"options\":{\"forceredirect\":false}}").toString());
		int proxyPort = cfsStartTest.freePort();
		Files.writeString(db.resolve("cbs.cfg"), "\nsapCommunicationPort=" + proxyPort + "\n", StandardOpenOption.APPEND);
		String rules = "[{\"authtype\":\"DISABLED\",\"ruleid\":1,\"rank\":999,\"ipspec\":{\"ipspectype\":\"DEFAULT\"}}]";
		Files.writeString(db.resolve("proxy.cfg"), "<TOP>\n\t<param keyword=\"proxy.authentication.rules\" value=\""
				+ Base64.getUrlEncoder().encodeToString(rules.getBytes(StandardCharsets.UTF_8)) + "\" />\n</TOP>\n");
		return proxyPort;
	}

	/**
	 * Starts cbs on such a copy (see copyInstall), its console on a free port; returns the proxy
	 * port once it accepts connections.
	 */
	public static int start(Path install) throws Exception {
		int proxyPort = copyInstall(install, cfsStartTest.freePort());
		System.setProperty("derby.system.home", install.resolve("wc/cyblock/db").toString());
		MetricServerNode.shared();

		cbs.main(new String[] { "x", install.toString(), "cbs.cfg", "0" });
		// the jobs of the start (the URL list is loaded among them) are done first
		for (int i = 0; i < 200 && wc.utils.jobqueue.jobQueue.getInstance().isRunning(); i++) {
			Thread.sleep(100);
		}

		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
				return proxyPort;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("the proxy did not open port " + proxyPort);
	}

	/**
	 * Starts the proxy with a site behind it; the default block policy was saved with a blocked
	 * url before this start (as before a restart).
	 */
	@BeforeAll
	static void startWithAStoredPolicy() throws Exception {
		site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", exchange -> {
			byte[] body = "hello through the proxy".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		// in the build folder: the running proxy keeps writing there until the JVM ends
		Path install = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "cbs");
		Files.writeString(Files.createDirectories(install.resolve("wc/cyblock/db")).resolve("policies.xml"),
				"<TOP>\n\t<new class=\"wc.utils.policy.policyDataBlock\">\n\t\t<set uid=\"Default\"/>\n"
						+ "\t\t<add blockedUrls=\"localhost/stored\"/>\n\t</new>\n</TOP>\n");
		proxyPort = start(install);
		System.setProperty("wc.logonaccounts.add.sendemail", "false");
		new LogonAccounts("000").addAccessAccount(new JSONObject().put("acctname", "auditor").put("email", "auditor@example.com")
				.put("type", "admin").toString());
	}

	private static HttpURLConnection get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url)
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), proxyPort)));
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		return c;
	}

	@Test
	void startsOnTheInstallFolderAndForwardsARequest() throws Exception {
		HttpURLConnection c = get("http://127.0.0.1:" + site.getAddress().getPort() + "/page");
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			assertEquals("hello through the proxy", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The list load job reads the stored policies back; the console shows the list loading while a list job is queued. */
	private static void awaitTheListLoad() throws InterruptedException {
		for (int i = 0; i < 600 && jobQueue.getInstance().isJobEnqueued(JobDefaults.getListType()); i++) {
			Thread.sleep(100);
		}
	}

	/** The code the proxy answers the url with once a queued change has reached it. */
	private static int awaitCode(String url, int code) throws Exception {
		int got = get(url).getResponseCode();
		for (int i = 0; i < 100 && got != code; i++) {
			Thread.sleep(100);
			got = get(url).getResponseCode();
		}
		return got;
	}

	@Test
	void theStoredPolicyIsReadBackOnceTheListIsLoaded() throws Exception {
		awaitTheListLoad();
		assertEquals(403, get("http://localhost:" + site.getAddress().getPort() + "/stored").getResponseCode());
		assertEquals(200, get("http://localhost:" + site.getAddress().getPort() + "/other").getResponseCode());
	}

	@Test
	void theRealTimeMonitorShowsTheProxiedRequests() throws Exception {
		// the console's default screen: the whole directory
		Object root = new JSONObject(WebRealTimeMonitor.getDefaultScreenData()).getJSONObject("gaidata").getJSONArray("groups").getJSONObject(0).get("uid");
		String session = new JSONObject(WebRealTimeMonitor.setCompleteConfiguration("444", new JSONObject().put("groups", "" + root).toString()))
				.getString("rtmsession");
		String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/watched";
		assertEquals(200, get(url).getResponseCode());
		JSONArray records = watched(session);
		assertEquals(url, records.getJSONObject(0).getString("url"));
		assertEquals("allowed", records.getJSONObject(0).getString("status"));

		// a page of the policy's blocked urls
		awaitTheListLoad();
		String blocked = "http://localhost:" + site.getAddress().getPort() + "/stored/watched";
		assertEquals(403, get(blocked).getResponseCode());
		records = watched(session);
		assertEquals(blocked, records.getJSONObject(0).getString("url"));
		assertEquals("blocked", records.getJSONObject(0).getString("status"));
	}

	/** The hits the real-time monitor's session shows next. */
	private static JSONArray watched(String session) throws Exception {
		JSONArray records = new JSONArray();
		for (int i = 0; i < 50 && records.isEmpty(); i++) {
			Thread.sleep(100);
			records = new JSONObject(new WebRealTimeMonitor("444", session).retrieve()).getJSONArray("records");
		}
		return records;
	}

	@Test
	void aCustomCategoryOfTheCategoryConsoleIsListedAndBlocked() throws Exception {
		awaitTheListLoad();
		HashMap<String, String> form = new HashMap<>();
		form.put("newname", "Console made");
		new jalCategories().createCustomCategory(form);
		ListModifications lists = new ListModifications("444");
		JSONArray categories = new JSONObject(lists.getCategories(true)).getJSONArray("categories");
		int index = -1;
		for (int i = 0; i < categories.length(); i++) {
			if ("Console made".equals(categories.getJSONObject(i).getString("name"))) {
				index = categories.getJSONObject(i).getInt("index");
			}
		}
		assertTrue(index >= ListModifications.CUSTOM_CATEGORY_START_INDEX, categories.toString());
		assertTrue(new JSONObject(lists.saveCategoryUrls(new JSONObject().put("category", "" + index).put("categoryname", "Console made")
				.put("urls", new JSONArray().put("localhost/custom")).toString())).getBoolean("success"));
		Filtering filtering = new Filtering("444");
		JSONObject policy = new JSONObject(filtering.getBlockPolicyDataById(filtering.getDefaultPolicyId("BLOCK")))
				.put("categories", new JSONArray().put(new JSONObject().put("id", "" + index).put("filterid", "")));
		assertTrue(new JSONObject(filtering.updateBlockPolicy(policy.toString())).getBoolean("success"));
		String url = "http://localhost:" + site.getAddress().getPort() + "/custom/page";
		assertEquals(403, awaitCode(url, 403));

		form.put("catIndex", "" + index);
		new jalCategories().deleteCustomCategory(form);
		assertFalse(lists.getCategories(true).contains("Console made"));
		assertEquals(200, awaitCode(url, 200));
	}

	@Test
	void thePolicyReportListsTheCategoriesWithTheirClassifications() throws Exception {
		new ListModifications("000").saveCategoryUrls(new JSONObject().put("category", "new").put("categoryname", "Reported")
				.put("urls", new JSONArray().put("reported.example")).toString());
		String page = new jalReportsPolicy("000", "auditor").getCategoryClassifications();
		assertTrue(page.contains("<th>Category</th>\n<th>Classification</th>") && page.contains("<td>Reported</td>\n<td>Neutral</td>"), page);
		assertFalse(page.contains("ERROR"), page);
	}

	@Test
	void theBlockPolicyReportHeadsEachPolicyAfterTheDefault() throws Exception {
		assertTrue(new JSONObject(new Filtering("000").addBlockPolicy("{\"id\":-1,\"name\":\"Sales\",\"categories\":[],"
				+ "\"allowedurls\":[],\"blockedurls\":[]}")).getBoolean("success"));
		String page = new jalReportsPolicy("000", "auditor").getPolicy("BLOCK");
		assertTrue(page.contains("<h2>Default Policy</h2>") && page.contains("<h2>Web Categories Policy \"Sales\"</h2>\n<PRE>"), page);
		assertFalse(page.contains("ERROR"), page);
	}

	@Test
	void aProxiedHitIsWrittenToTheAccessLog() throws Exception {
		String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/logged";
		assertEquals(200, get(url).getResponseCode());
		String file = "N/A";
		for (int i = 0; i < 50 && file.equals("N/A"); i++) {
			Thread.sleep(100);
			file = new JSONObject(new wc.jetty.jal.cloud.Proxy("444").getCurrentProxyFile()).getJSONArray("stats").getJSONObject(0)
					.getString("currentProxyFile");
		}
		// the log session is restarted, as the console does when the logging settings change: the file is written out
		Thread.sleep(500);
		ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).open();
		String log = Files.readString(Paths.get(CfsData.cfsConfig.getLogDirectory(), file));
		assertTrue(log.contains("127.0.0.1 - - [") && log.contains("\"GET " + url + " HTTP/1.1\" 200 23 "), log);
	}
}
