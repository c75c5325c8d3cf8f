package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A download through a proxy (ProxiedConnectionFactory.newConnection, newArrayConnection) against a proxy on this
 * machine that answers a scripted conversation.
 */
class ProxiedConnectionThreadTest {

	static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			head.write(b);
			if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
				return head.toString(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	/**
	 * The site redirects http://a.example/f to http://b.example/g; the proxy asks for Basic
	 * credentials for the redirected request and serves it once they come.
	 */
	private static String redirectThenChallenge(String head) {
		if (head.startsWith("GET http://a.example/f "))
			return "HTTP/1.1 302 Found\r\nLocation: http://b.example/g\r\nContent-Length: 0\r\n\r\n";
		if (!head.contains("Proxy-Authorization: Basic "))
			return "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"p\"\r\nContent-Length: 0\r\n\r\n";
		return "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok";
	}

	private static void serve(ServerSocket server, Function<String, String> answers) {
		try {
			while (true) {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					String head;
					while ((head = readHead(in)) != null) {
						out.write(answers.apply(head).getBytes(StandardCharsets.ISO_8859_1));
						out.flush();
					}
				}
			}
		} catch (IOException closed) {
			// the test is over
		}
	}

	private static ProxiedConnectionProgress download(Path saved, Function<String, String> answers) throws Exception {
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread proxy = new Thread(() -> serve(server, answers));
			proxy.setDaemon(true);
			proxy.start();

			ProxiedConnectionProgress progress = ProxiedConnectionFactory.newConnection("127.0.0.1", server.getLocalPort(),
					"a.example", "/f", saved.toString(), "user", "secret", "DOMAIN", null);
			for (int i = 0; i < 100 && !progress.isFinished(); i++)
				Thread.sleep(100);
			return progress;
		}
	}

	@Test
	void aRedirectThatTheProxyChallengesIsFetchedWithCredentials(@TempDir Path dir) throws Exception {
		Path saved = dir.resolve("list.txt");
		ProxiedConnectionProgress progress = download(saved, ProxiedConnectionThreadTest::redirectThenChallenge);

		assertTrue(progress.isFinished());
		assertFalse(progress.isFailed());
		assertEquals("ok", Files.readString(saved));
	}

	@Test
	void aFileTheSiteDoesNotHaveIsMarkedCancelled(@TempDir Path dir) throws Exception {
		ProxiedConnectionProgress progress = download(dir.resolve("list.txt"),
				head -> "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n");

		assertTrue(progress.isFinished());
		assertTrue(progress.isFailed());
		assertTrue(progress.isCancelled());
	}

	@Test
	void anArrayDownloadFollowsRedirectsToAnotherHostAndToARelativeLocation(@TempDir Path dir) throws Exception {
		Path saved = dir.resolve("list.txt");
		try (ServerSocket first = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
				ServerSocket second = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread a = new Thread(() -> serve(first, head -> head.startsWith("GET /f ")
					? "HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1:" + second.getLocalPort() + "/g\r\nContent-Length: 0\r\n\r\n"
					: "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"));
			Thread b = new Thread(() -> serve(second, head -> head.startsWith("GET /g ")
					? "HTTP/1.1 302 Found\r\nLocation: /h\r\nContent-Length: 0\r\n\r\n"
					: head.startsWith("GET /h ") ? "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok"
					: "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"));
			a.setDaemon(true);
			b.setDaemon(true);
			a.start();
			b.start();

			ProxiedConnectionProgress progress = ProxiedConnectionFactory.newArrayConnection("", 0,
					"127.0.0.1:" + first.getLocalPort(), "/f", saved.toString(), "", "", "");
			for (int i = 0; i < 100 && !progress.isFinished(); i++)
				Thread.sleep(100);

			assertFalse(progress.isFailed());
			assertEquals("ok", Files.readString(saved));
		}
	}

	@Test
	void anArrayDownloadThroughAProxyFetchesARedirectThatTheProxyChallenges(@TempDir Path dir) throws Exception {
		Path saved = dir.resolve("list.txt");
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread proxy = new Thread(() -> serve(server, head -> head.contains("Host: a.example")
					? "HTTP/1.1 302 Found\r\nLocation: http://b.example/g\r\nContent-Length: 0\r\n\r\n"
					: redirectThenChallenge(head)));
			proxy.setDaemon(true);
			proxy.start();

			ProxiedConnectionProgress progress = ProxiedConnectionFactory.newArrayConnection("127.0.0.1", server.getLocalPort(),
					"a.example", "/f", saved.toString(), "user", "secret", "DOMAIN");
			for (int i = 0; i < 100 && !progress.isFinished(); i++)
				Thread.sleep(100);

			assertTrue(progress.isFinished());
			assertEquals("ok", Files.readString(saved));
		}
	}
}
