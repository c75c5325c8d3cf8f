package wc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.UrlTestWorker;

class utilCyblockUrlTestTest {

	/** A proxy on loopback: blocks "blocked" hosts with the block page, fails "broken" ones, allows the rest. */
	private static ServerSocket startProxy() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					String request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
					String reply = request.contains("blocked") ? "HTTP/1.0 200 OK\r\n\r\n<p>" + utilCyblockUrlTest.BLOCK_MSG + " the proxy</p>"
							: request.contains("broken") ? "HTTP/1.0 " + utilCyblockUrlTest.PROXY_ERROR + "\r\n\r\n"
							: "HTTP/1.0 200 OK\r\n\r\nhello";
					OutputStream out = s.getOutputStream();
					out.write(reply.getBytes(StandardCharsets.US_ASCII));
					out.flush();
				} catch (Exception e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	@Test
	void urlsAreFetchedThroughTheProxyAndTalliedAsAllowBlockOrError(@TempDir Path dir) throws Exception {
		try (ServerSocket proxy = startProxy()) {
			Path input = Files.writeString(dir.resolve("urls.txt"), String.join("\n",
					"# test run", "delimiter:|", "proxy:127.0.0.1:" + proxy.getLocalPort(), "delay|0",
					"url|2|http://allowed.example/", "url|1|http://blocked.example/", "url|1|http://broken.example/",
					"url|0|http://skipped.example/", "begin", "url|5|http://after-begin.example/"));
			utilCyblockUrlTest settings = new utilCyblockUrlTest();
			utilCyblockUrlTest.total = utilCyblockUrlTest.allow = utilCyblockUrlTest.block = utilCyblockUrlTest.errors = 0;

			new UrlTestWorker(0, input.toString(), settings).run();

			assertEquals(2, utilCyblockUrlTest.allow);
			assertEquals(1, utilCyblockUrlTest.block);
			assertEquals(1, utilCyblockUrlTest.errors);
			assertEquals(3, utilCyblockUrlTest.total);
		}
	}

	@Test
	void workersStartedTogetherEachFetchEveryUrlItsCount(@TempDir Path dir) throws Exception {
		try (ServerSocket proxy = startProxy()) {
			StringBuilder urls = new StringBuilder("delimiter:|\nproxy:127.0.0.1:" + proxy.getLocalPort() + "\ndelay|0\n");
			for (int i = 0; i < 40; i++) {
				urls.append("url|1|http://allowed.example/").append(i).append('\n');
			}
			Path input = Files.writeString(dir.resolve("urls.txt"), urls.append("begin\n"));
			utilCyblockUrlTest settings = new utilCyblockUrlTest();
			utilCyblockUrlTest.total = utilCyblockUrlTest.allow = utilCyblockUrlTest.block = utilCyblockUrlTest.errors = 0;
			// as the tool starts its workers: all of them first, then each reads the file
			Thread[] workers = new Thread[4];
			for (int i = 0; i < workers.length; i++) {
				workers[i] = new Thread(new UrlTestWorker(i, input.toString(), settings));
			}
			for (Thread worker : workers) {
				worker.start();
			}
			for (Thread worker : workers) {
				worker.join();
			}
			assertEquals(4 * 40, utilCyblockUrlTest.total);
		}
	}
}
