package wc.cyblock.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.client.core.CountRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.wc.reporter.metric.client.ReportClient;

import wc.cf.server.cfsStartTest;
import wc.reporter.metric.server.MetricServerNode;

/**
 * Remote logging between two servers on this machine, each a child process on its own copy of
 * install/ and set through its console: the proxy sends its records over UDP to the report
 * server, which writes them to its log folder and imports them.
 */
class cbsRemoteLoggingTest {

	private static HttpServer site;
	private static Process reporter, proxy;

	@AfterAll
	static void stop() throws Exception {
		for (Process p : new Process[] { proxy, reporter }) {
			if (p != null) {
				p.destroyForcibly().waitFor();
			}
		}
		site.stop(0);
	}

	@Test
	void theProxysRecordsAreReceivedImportedAndStillArriveAfterBothRestart() throws Exception {
		site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		site.start();
		MetricServerNode.shared();
		int reporterConsole = cfsStartTest.freePort(), proxyConsole = cfsStartTest.freePort();
		Path reporterInstall = cfsStartTest.copyInstall(reporterConsole);
		Path received = Files.createDirectories(reporterInstall.resolve("received"));
		Path proxyInstall = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "cbs");
		int proxyPort = cbsStartTest.copyInstall(proxyInstall, proxyConsole);
		reporter = start("wc.cf.server.cfs", reporterInstall, "cf", reporterConsole);
		proxy = start("wc.cyblock.server.cbs", proxyInstall, "cyblock", proxyConsole);

		// the report server receives into a folder, the proxy sends to it
		console(reporterConsole, "class=jalLogfileConfiguration", "method=setLocalLogger", "arg[0][logging]=1", "arg[0][logfilepath]=" + received);
		await(() -> receiversStarted(reporterInstall) == 1, "the report server's receiver did not start");
		console(proxyConsole, "class=cloud.LogfileConfiguration", "method=setLoggingOptions", "new[]=000",
				"arg[]=" + new JSONObject().put("loggerType", "remote").put("loggerEnabled", true).put("loggerHost", "127.0.0.1"));
		browse(proxyPort, 10);

		// both restart; the received file is written out as the report server stops
		proxy.destroy();
		proxy.waitFor();
		reporter.destroy();
		reporter.waitFor();
		assertEquals(10, hits(received));
		reporter = start("wc.cf.server.cfs", reporterInstall, "cf", reporterConsole);
		proxy = start("wc.cyblock.server.cbs", proxyInstall, "cyblock", proxyConsole);
		await(() -> receiversStarted(reporterInstall) == 2, "the report server did not start its receiver again");

		// the received log is imported through the report server's console
		String uid = new JSONObject(console(reporterConsole, "class=jalLogfileConfiguration", "method=getLogfileConfigurations")).keys().next();
		console(reporterConsole, "class=jalLogfileConfiguration", "method=searchNewLogfiles", "arg[]=1");
		String[] log = new String[1];
		await(() -> {
			JSONObject found = new JSONArray(console(reporterConsole, "class=jalLogfileConfiguration", "method=getUnimportedLogsForArray",
					"arg[0][config]=" + uid)).getJSONObject(0);
			JSONArray logs = found.getJSONArray("configs").getJSONObject(0).optJSONArray("logs");
			log[0] = logs == null || found.getBoolean("searching") ? null : logs.getJSONObject(0).optString("checkbox", null);
			return log[0] != null;
		}, "the received log was not found");
		console(reporterConsole, "class=jalLogfileConfiguration", "method=importLogfiles", "arg[0][]=" + log[0]);
		try (ReportClient client = ReportClient.builder().addMasterMetric("127.0.0.1", MetricServerNode.shared().getPort(), "http").build()) {
			await(() -> {
				try {
					return client.performCount(new CountRequest("wc-" + uid + "-*")).getCount() == 10;
				} catch (ElasticsearchStatusException notYet) {
					return false;
				}
			}, "the received hits were not imported");
		}

		browse(proxyPort, 5);
		reporter.destroy();
		reporter.waitFor();
		assertEquals(15, hits(received));
	}

	/**
	 * Requests through the proxy, each answered by the site, over more than a second (a log whose
	 * records all fall in one second is not imported); then the time the proxy's log jobs take to
	 * send them.
	 */
	private static void browse(int proxyPort, int requests) throws Exception {
		await(() -> opened(proxyPort), "the proxy did not open its port");
		for (int i = 0; i < requests; i++) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + site.getAddress().getPort() + "/page" + i)
					.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), proxyPort)));
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			assertEquals(200, c.getResponseCode());
			Thread.sleep(150);
		}
		Thread.sleep(3000);
	}

	/** The requests to the site in the proxy logs of the folder. */
	private static long hits(Path folder) throws Exception {
		long hits = 0;
		try (Stream<Path> logs = Files.list(folder)) {
			for (Path log : (Iterable<Path>) logs.filter(p -> p.getFileName().toString().startsWith("proxy"))::iterator) {
				hits += Files.readAllLines(log).stream().filter(l -> l.contains("\"GET http://127.0.0.1:" + site.getAddress().getPort() + "/page")).count();
			}
		}
		return hits;
	}

	/** How often the server's event log tells of a receiver started. */
	private static int receiversStarted(Path install) throws Exception {
		Path events = install.resolve("wc/cf/log/eventlog.html");
		return Files.exists(events) ? Files.readString(events).split("Remote Receiver has been started", -1).length - 1 : 0;
	}

	/** Starts the server as a child process on the install copy, with the metric store of this JVM; returns once its console answers. */
	private static Process start(String server, Path install, String product, int consolePort) throws Exception {
		Process p = cfsStartTest.startProcess(server, install, product, install.resolve("server.log"));
		await(() -> opened(consolePort), server + " did not start");
		return p;
	}

	private static boolean opened(int port) {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (java.io.IOException notYet) {
			return false;
		}
	}

	/** A console call: parameters name=value, the values encoded. */
	private static String console(int port, String... parameters) throws Exception {
		String query = Stream.of(parameters).map(p -> p.substring(0, p.indexOf('=') + 1).replace("[", "%5B").replace("]", "%5D")
				+ URLEncoder.encode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/jal.php?" + query).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(60000);
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void await(Check check, String message) throws Exception {
		for (long end = System.currentTimeMillis() + 180000; !check.ok(); Thread.sleep(200)) {
			assertTrue(System.currentTimeMillis() < end, message);
		}
	}
}
