package wc.cyblock.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import unnamed.BandwidthMonitor;
import unnamed.CfsData;
import unnamed.FtpReplyStateMachineTest;
import unnamed.ThroughputMeter;
import wc.cf.server.cfs;
import wc.jetty.jal.jalCategories;
import wc.jetty.jal.jalFilter;
import wc.jetty.jal.cloud.BandwidthThrottle;
import wc.jetty.jal.cloud.Filtering;
import wc.jetty.jal.cloud.ListModifications;
import wc.jetty.jal.cloud.PacFile;
import wc.proxy.proxyConfiguration;
import wc.utils.list.listhackInterface;
import wc.utils.utilProductPaths;

/**
 * Services of the proxy that cbs starts on a copy of the install folder: ftp:// requests reach an
 * FTP server on loopback, the proxy serves the PAC file that the console's settings make, the
 * bytes its connections read are measured for their account and set the throttle policy, the
 * filter's status counts its requests, and the console offers custom categories up to their limit.
 */
class cbsProxyServicesTest {

	@TempDir
	static Path dir;

	@RegisterExtension
	static final GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

	private static FtpServer ftp;
	private static int proxyPort;

	@BeforeAll
	static void start() throws Exception {
		proxyPort = cbsStartTest.start(Files.createTempDirectory(Files.createDirectories(Path.of("target")), "cbs"));
	}

	@AfterAll
	static void stop() throws Exception {
		cfs.jettyServer.stop();
		if (ftp != null) {
			ftp.stop();
		}
	}

	@Test
	void ftpDirectoriesAreListedAndFilesFetched() throws Exception {
		Path home = Files.createDirectory(dir.resolve("ftp"));
		Files.writeString(home.resolve("report.txt"), "hello over ftp\n");
		Files.createDirectory(home.resolve("sub"));
		Files.writeString(home.resolve("sub/inner.txt"), "inner");
		String base = "ftp://reader:secret@127.0.0.1:" + startFtp(home);

		String root = get(base + "/");
		assertTrue(root.startsWith("HTTP/1.1 200"), root);
		assertTrue(root.contains("<a href=\"/report.txt\">report.txt</a></TD><TD>15</TD>"), root);
		assertTrue(root.contains("<a href=\"/sub/\">sub/</a>"), root);

		String file = get(base + "/report.txt");
		assertTrue(file.startsWith("HTTP/1.0 200"), file);
		assertTrue(file.endsWith("\r\n\r\nhello over ftp\n"), file);

		// a directory named like a file is listed
		String sub = get(base + "/sub");
		assertTrue(sub.contains("<a href=\"/sub/inner.txt\">inner.txt</a>"), sub);
		assertTrue(sub.contains("<a href=\"/sub/..\">Go up one directory...</a>"), sub);

		String missing = get(base + "/missing.txt");
		assertTrue(missing.startsWith("HTTP/1.0 404") && missing.contains("Not Found"), missing);
	}

	@Test
	void pacFileIsServedFromTheConsoleSettings() throws Exception {
		String pac = get("http://127.0.0.1:" + proxyPort + "/proxy.pac");
		assertTrue(pac.startsWith("HTTP/1.1 200") && pac.contains("Content-Type: application/javascript"), pac);
		assertTrue(pac.contains("return \"PROXY localhost:" + proxyPort + "; DIRECT\";"), pac);

		assertEquals("true", new JSONObject(new PacFile("444").addProxy("127.0.0.2:3128")).getString("success"));
		assertEquals("true", new JSONObject(new PacFile("444").addException("intranet.example.com")).getString("success"));
		// the settings file is read again as the start reads it
		assertTrue(proxyConfiguration.getInstance().configFileSet(utilProductPaths.createDbPath("proxy.cfg")));
		assertTrue(new PacFile("444").getProxyPacData().contains("\"exceptions\":[\"intranet.example.com\"]"));
		pac = get("http://127.0.0.1:" + proxyPort + "/proxy.pac");
		assertTrue(pac.contains("return \"PROXY localhost:" + proxyPort + ";PROXY 127.0.0.2:3128; DIRECT\";"), pac);
		assertTrue(pac.contains("\n\tvar directSites = [\"intranet.example.com\"];\n"), pac);
	}

	@Test
	void trafficIsMeasuredPerAccountAndTheThrottlePolicyApplies() throws Exception {
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/big", exchange -> {
			exchange.sendResponseHeaders(200, 300_000);
			exchange.getResponseBody().write(new byte[300_000]);
			exchange.close();
		});
		site.start();
		try {
			CfsData.cfsConfig.emailServerSet("127.0.0.1");
			CfsData.cfsConfig.emailServerPortSet(smtp.getSmtp().getPort());
			CfsData.cfsConfig.emailAddressFromSet("proxy@example.test");
			CfsData.cfsConfig.emailAddressAdministratorToSet("admin@example.test");
			BandwidthThrottle throttle = new BandwidthThrottle("444");
			assertEquals("success", new JSONObject(throttle.addPolicy("busy", 1, 1, 1)).getString("status"));
			assertEquals("{}", throttle.getCurrentPolicy());

			String page = get("http://127.0.0.1:" + site.getAddress().getPort() + "/big");
			assertTrue(page.startsWith("HTTP/1.1 200") && page.length() > 300_000, page.substring(0, Math.min(200, page.length())));

			// the bytes read from the site are sampled for the connection's account every few seconds
			ThroughputMeter latest = null;
			for (int i = 0; i < 60 && (latest == null || latest.getRate() == 0); i++) {
				Thread.sleep(200);
				latest = BandwidthMonitor.getInstance().getLatest("444");
			}
			assertTrue(latest.getRate() > 0);
			assertEquals("busy", new JSONObject(throttle.getCurrentPolicy()).getString("name"));

			// the policy's alert is mailed to the administrator, and the sampling goes on
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			assertEquals("admin@example.test", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("\"busy\" was activated"));
			for (int i = 0; i < 60 && latest.getRate() > 0; i++) {
				Thread.sleep(200);
				latest = BandwidthMonitor.getInstance().getLatest("444");
			}
			assertEquals(0, latest.getRate(), "a later sample of no traffic");
		} finally {
			site.stop(0);
		}
	}

	@Test
	void theFilterStatusCountsTheRequestsAndTheBlockedOnes() throws Exception {
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.US_ASCII));
			exchange.close();
		});
		site.start();
		try {
			String base = "http://127.0.0.1:" + site.getAddress().getPort();
			Filtering filtering = new Filtering("444");
			JSONObject policy = new JSONObject(filtering.getBlockPolicyDataById(filtering.getDefaultPolicyId("BLOCK"))).put("blockedurls", new JSONArray().put("127.0.0.1/blocked"));
			assertTrue(new JSONObject(filtering.updateBlockPolicy(policy.toString())).getBoolean("success"));
			// the changed policy reaches the proxy through a queued job
			for (int i = 0; i < 50 && !get(base + "/blocked/page").startsWith("HTTP/1.0 403"); i++) {
				Thread.sleep(200);
			}
			// the proxy runs: the status answers its fields
			JSONObject before = new JSONObject(new jalFilter().getFilterStatusInfo());
			assertEquals("OK=Filtering System is OK.", before.getString("system_functional"));
			assertEquals(CfsData.cfsConfig.getStartDateTime(), before.getString("datetime_started"));
			assertEquals(System.getProperty("os.name"), before.getString("operating_system"));

			assertTrue(get(base + "/page").startsWith("HTTP/1.1 200"));
			assertTrue(get(base + "/blocked/page").startsWith("HTTP/1.0 403"));
			JSONObject after = new JSONObject(new jalFilter().getFilterStatusInfo());
			assertEquals(before.getLong("hit_count") + 2, after.getLong("hit_count"), after.toString());
			assertEquals(before.getLong("blocked_count") + 1, after.getLong("blocked_count"), after.toString());
			assertFalse(after.has("safe_search"));
		} finally {
			site.stop(0);
		}
	}

	@Test
	void theCustomCategoryLimitIsTheOneOfTheSettings() throws Exception {
		JSONObject made = new JSONObject(new ListModifications("444").saveCategoryUrls(new JSONObject().put("category", "new")
				.put("categoryname", "Private").put("urls", new JSONArray().put("*.private.example")).toString()));
		assertTrue(made.getBoolean("success"), made.toString());
		jalCategories console = new jalCategories();
		// below the shipped limit the console offers a new one
		JSONObject custom = new JSONObject(console.getCustomCategories());
		assertEquals("Create New Category", custom.optString("-1"), custom.toString());
		assertEquals("Private", custom.getString("" + made.getJSONObject("response").getInt("id")));

		// the limit reached, as the settings file may set it: nothing is added, the console shows the limit
		int count = listhackInterface.getInstance().customCategoryCountGet();
		CfsData.cfsConfig.put("CUSTOM_CATEGORY_LIMIT", count);
		console.createCustomCategory(new HashMap<>(Map.of("newname", "Refused")));
		custom = new JSONObject(console.getCustomCategories());
		assertFalse(custom.has("-1"), custom.toString());
		assertEquals("" + count, custom.getString("WARNING"));
		assertEquals(count, listhackInterface.getInstance().customCategoryCountGet());
	}

	/** One request to the proxy; the answer is read up to its length or the end of the connection. */
	private static String get(String url) throws Exception {
		try (Socket s = new Socket("127.0.0.1", proxyPort)) {
			s.setSoTimeout(15000);
			String authority = url.substring(url.indexOf("//") + 2, url.indexOf('/', url.indexOf("//") + 2));
			String target = authority.equals("127.0.0.1:" + proxyPort) ? url.substring(url.indexOf('/', 7)) : url;
			s.getOutputStream().write(("GET " + target + " HTTP/1.1\r\nHost: " + authority.substring(authority.indexOf('@') + 1)
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			InputStream in = s.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (!out.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b == -1) {
					return out.toString(StandardCharsets.ISO_8859_1);
				}
				out.write(b);
			}
			String head = out.toString(StandardCharsets.ISO_8859_1);
			int at = head.indexOf("Content-Length: ");
			out.write(at < 0 ? in.readAllBytes() : in.readNBytes(Integer.parseInt(head.substring(at + 16, head.indexOf("\r\n", at)).trim())));
			return out.toString(StandardCharsets.ISO_8859_1);
		}
	}

	private static int startFtp(Path home) throws Exception {
		ftp = FtpReplyStateMachineTest.startFtp(home, dir.resolve("users.properties"));
		return ((DefaultFtpServer) ftp).getListener("default").getPort();
	}
}
