package wc.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import wc.cyblock.server.cbsStartTest;
import wc.jetty.jal.cloud.ConnectionMonitoring;
import wc.jetty.jal.cloud.Filtering;
import wc.jetty.jal.cloud.ListModifications;
import wc.jetty.jal.cloud.Proxy;
import wc.jetty.jal.jalProxy;
import wc.utils.utilBase64;

class proxyThreadsTest {

	static int proxyPort;
	static int sitePort;
	static final AtomicInteger siteHits = new AtomicInteger();

	@BeforeAll
	static void startSiteAndProxy() throws Exception {
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", exchange -> {
			siteHits.incrementAndGet();
			byte[] body = exchange.getRequestMethod().equals("POST") ? exchange.getRequestBody().readAllBytes()
					: ("page " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.US_ASCII);
			// A length of 0 makes the JDK server send the body chunked.
			exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().startsWith("/chunked") ? 0 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		sitePort = site.getAddress().getPort();
		// In the build folder: the running proxy keeps writing its logs there until the JVM ends.
		proxyPort = cbsStartTest.start(Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "cbs"));
	}

	/** Reads one answer: the head, then the body by its Content-Length or its chunks. */
	private static String[] answer(InputStream in) throws Exception {
		DataInputStream data = new DataInputStream(in);
		StringBuilder head = new StringBuilder();
		for (String line = data.readLine(); !line.isEmpty(); line = data.readLine()) {
			head.append(line).append('\n');
		}
		String h = head.toString().toLowerCase();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (h.contains("transfer-encoding: chunked")) {
			for (int n = Integer.parseInt(data.readLine().trim(), 16); n > 0; n = Integer.parseInt(data.readLine().trim(), 16)) {
				body.write(data.readNBytes(n));
				data.readLine();
			}
			data.readLine();
		} else {
			int at = h.indexOf("content-length: ");
			body.write(data.readNBytes(Integer.parseInt(h.substring(at + 16, h.indexOf('\n', at)).trim())));
		}
		return new String[] { head.toString(), body.toString(StandardCharsets.US_ASCII) };
	}

	private Socket toProxy() throws Exception {
		Socket s = new Socket(InetAddress.getLoopbackAddress(), proxyPort);
		s.setSoTimeout(10000);
		return s;
	}

	private static void send(Socket s, String request) throws Exception {
		s.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
		s.getOutputStream().flush();
	}

	private String get(String path) {
		return "GET http://127.0.0.1:" + sitePort + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + sitePort + "\r\n\r\n";
	}

	@Test
	void answersComeBackByLengthAndChunkedAndABodyGoesOutOnOneConnection() throws Exception {
		try (Socket s = toProxy()) {
			send(s, get("/length"));
			String[] a = answer(s.getInputStream());
			assertTrue(a[0].startsWith("HTTP/1.1 200"), a[0]);
			assertEquals("page /length", a[1]);

			send(s, get("/chunked"));
			a = answer(s.getInputStream());
			assertTrue(a[0].toLowerCase().contains("transfer-encoding: chunked"), a[0]);
			assertEquals("page /chunked", a[1]);

			send(s, "POST http://127.0.0.1:" + sitePort + "/echo HTTP/1.1\r\nHost: 127.0.0.1:" + sitePort
					+ "\r\nContent-Length: 11\r\n\r\nhello world");
			assertEquals("hello world", answer(s.getInputStream())[1]);
		}
	}

	@Test
	void aRequestThatThePolicyBlocksGetsTheBlockPage() throws Exception {
		Filtering console = new Filtering("444");
		JSONObject policy = new JSONObject(console.getBlockContentPolicyDataById(console.getDefaultPolicyId("BLOCK_CONTENT")));
		policy.put("contentgroups", new JSONArray()).put("customblockedcontent", new JSONArray().put(".exe"));
		assertTrue(new JSONObject(console.updateBlockContentPolicy(policy.toString())).has("success"));

		int hits = siteHits.get();
		try (Socket s = toProxy()) {
			send(s, get("/setup.exe"));
			String[] a = answer(s.getInputStream());
			assertTrue(a[0].startsWith("HTTP/1.0 403"), a[0]);
			assertTrue(a[1].contains("Extension"), a[1]);
		}
		assertEquals(hits, siteHits.get());

		// a category of the default policy gets the block page that the console sets
		JSONObject category = new JSONObject(new ListModifications("444").saveCategoryUrls(new JSONObject().put("category", "new")
				.put("categoryname", "Blocked here").put("urls", new JSONArray().put("localhost")).toString()));
		JSONObject block = new JSONObject(console.getBlockPolicyDataById(console.getDefaultPolicyId("BLOCK")));
		block.put("categories", new JSONArray().put(new JSONObject().put("id", "" + category.getJSONObject("response").getInt("id")).put("filterid", "")));
		assertTrue(new JSONObject(console.updateBlockPolicy(block.toString())).has("success"));
		String url = "http://localhost:" + sitePort + "/news";
		assertTrue(blockPage(url, "This is a standard message from").contains(url + "</b>.</p>\n<p>Reason: <b>Blocked here</b>"));
		console.setBlockMessage(new JSONObject().put("message", utilBase64.base64EncodeUrl("<p>{0} may not see {1}</p>")).toString());
		assertEquals("<p>127.0.0.1 may not see " + url + "</p>", blockPage(url, "may not see"));
		console.restoreDefaultBlockMessage();
		blockPage(url, "This is a standard message from");
		assertEquals(hits, siteHits.get());
	}

	/** The body of the 403 answer to a request of the url, once it holds the text. */
	private String blockPage(String url, String text) throws Exception {
		String[] a = null;
		for (int i = 0; i < 50 && (a == null || !a[1].contains(text)); i++) {
			try (Socket s = toProxy()) {
				send(s, "GET " + url + " HTTP/1.1\r\nHost: " + url.substring(7, url.indexOf('/', 7)) + "\r\n\r\n");
				a = answer(s.getInputStream());
			}
			Thread.sleep(100);
		}
		assertTrue(a[0].startsWith("HTTP/1.0 403") && a[1].contains(text), a[0] + a[1]);
		return a[1];
	}

	@Test
	void connectIsTunnelled() throws Exception {
		try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try (Socket c = echo.accept()) {
					c.getInputStream().transferTo(c.getOutputStream());
				} catch (Exception ignored) {
				}
			});
			t.start();
			try (Socket s = toProxy()) {
				send(s, "CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\nHost: 127.0.0.1:" + echo.getLocalPort() + "\r\n\r\n");
				DataInputStream in = new DataInputStream(s.getInputStream());
				String status = in.readLine();
				assertTrue(status.contains(" 200 "), status);
				while (!in.readLine().isEmpty()) {
				}
				send(s, "bytes both ways");
				assertEquals("bytes both ways", new String(in.readNBytes(15), StandardCharsets.US_ASCII));
			}
		}
	}

	@Test
	void aChunkSizeWithAnExtensionEndsTheAnswerWhereItSays() throws Exception {
		try (ServerSocket site = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try (Socket c = site.accept()) {
					DataInputStream in = new DataInputStream(c.getInputStream());
					while (!in.readLine().isEmpty()) {
					}
					c.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5;name=cafe\r\nhello\r\n0\r\n\r\n")
							.getBytes(StandardCharsets.US_ASCII));
					in.read();
				} catch (Exception ignored) {
				}
			});
			t.setDaemon(true);
			t.start();
			try (Socket s = toProxy()) {
				send(s, "GET http://127.0.0.1:" + site.getLocalPort() + "/ HTTP/1.1\r\nHost: 127.0.0.1:" + site.getLocalPort() + "\r\n\r\n");
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (!in.readLine().isEmpty()) {
				}
				assertEquals("5;name=cafe hello 0 ", in.readLine() + " " + in.readLine() + " " + in.readLine() + " " + in.readLine());
				// the next request on the connection is answered once the chunked answer has ended
				send(s, get("/length"));
				assertEquals("page /length", answer(in)[1]);
			}
		}
	}

	/** The open connections that the monitor lists, once they come to the expected number (or after 5 s). */
	private static int count(ConnectionMonitoring monitor, int expected) throws Exception {
		int n = -1;
		for (int i = 0; i < 50 && n != expected; i++) {
			Thread.sleep(100);
			n = new JSONArray(monitor.getTop()).getJSONObject(0).getInt("count");
		}
		return n;
	}

	@Test
	void openConnectionsAreCountedAndListedForTheMonitor() throws Exception {
		ConnectionMonitoring monitor = new ConnectionMonitoring("000");
		assertEquals(0, count(monitor, 0));
		jalProxy console = new jalProxy();
		console.setProxyLoadStatterEnabled(true);
		try (Socket s = toProxy()) {
			send(s, get("/length"));
			answer(s.getInputStream());
			assertEquals(1, count(monitor, 1));
			assertEquals("1,OK", monitor.getNagiosState());
			String selectors = new Proxy("444").getSelectorState();
			assertTrue(selectors.contains("\"remote\":\"/127.0.0.1:" + s.getLocalPort() + "\""), selectors);
			JSONObject load = new JSONObject(console.getProxyLoadStats());
			assertEquals(1, load.getInt("num_connects"), load.toString());
			assertEquals(1, load.getInt("num_headers"), load.toString());
		}
		assertEquals(0, count(monitor, 0));
	}

	@Test
	void theConsoleMovesThePortSetsTheSelectorLimitAndChainsToAnUpstreamProxy() throws Exception {
		int oldPort = proxyPort;
		int newPort = wc.cf.server.cfsStartTest.freePort();
		HashMap<String, String> settings = new HashMap<>();
		settings.put("proxyPort", Integer.toString(newPort));
		settings.put("multipleSelectors", "true");
		settings.put("selectorLimit", "5");
		// The site stands for the upstream proxy: it answers the absolute URL it is sent.
		settings.put("proxyChain", "true");
		settings.put("proxyChainServer", "127.0.0.1");
		settings.put("proxyChainPort", Integer.toString(sitePort));
		settings.put("domainName", "EXAMPLE");
		settings.put("serverName", "PROXY1");
		jalProxy console = new jalProxy();
		assertTrue(console.setProxySettings(settings));
		assertEquals("EXAMPLE", jalProxy.cfgGet("domainName"));
		assertEquals("PROXY1", jalProxy.cfgGet("serverName"));
		proxyPort = newPort;
		assertEquals(5, proxyThreads.getInstance().workerPoolGet().keyLimit);
		assertThrows(java.io.IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), oldPort).close());
		try (Socket s = toProxy()) {
			send(s, "GET http://127.0.0.2:9/chained HTTP/1.1\r\nHost: 127.0.0.2:9\r\n\r\n");
			assertEquals("page /chained", answer(s.getInputStream())[1]);
		} finally {
			settings.clear();
			settings.put("proxyChain", "false");
			assertTrue(console.setProxySettings(settings));
		}
	}
}
