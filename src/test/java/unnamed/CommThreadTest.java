package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.arrayData;
import wc.utils.utilProductPaths;

/**
 * Messages to an array member through an HTTP proxy on this machine that answers a scripted
 * conversation.
 */
class CommThreadTest {

	/** Array messages of a fresh install in the folder go through the proxy on this machine's port. */
	private static void useProxy(Path dir, int proxyPort) throws IOException {
		ProductInitializer.initialize();
		utilProductPaths.reset(dir.toString(), "cfs");
		Files.createDirectories(Paths.get(utilProductPaths.createMyFilesPath("x")).getParent());
		CfsData.cfsConfig = new cfsCfgMaster() {
		};
		CfsData.cfsConfig.put("useHttpProxyForArrays", true);
		CfsData.cfsConfig.put("httpProxyHost", "127.0.0.1");
		CfsData.cfsConfig.put("httpProxyPort", proxyPort);
	}

	@Test
	void aProxyThatClosesWithItsChallengeGetsTheCredentialsOnANewConnection(@TempDir Path dir) throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			useProxy(dir, proxy.getLocalPort());
			CfsData.cfsConfig.put("httpProxyUsername", "user");
			CfsData.cfsConfig.put("httpProxyPassword", "secret");
			arrayData member = new arrayData();
			member.serverSet("localhost");
			member.portSet("8443");
			CommThread thread = new CommThread(member, true);
			thread.setInitialPause(false);
			thread.addMessage(new PageGetMessage("/jal.php"), (CommLog) null);
			thread.start();

			proxy.setSoTimeout(10000);
			try (Socket first = proxy.accept()) {
				ProxiedConnectionThreadTest.readHead(first.getInputStream());
				first.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"p\"\r\n"
						+ "Connection: close\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			try (Socket second = proxy.accept()) {
				String head = ProxiedConnectionThreadTest.readHead(second.getInputStream());
				assertTrue(head.startsWith("CONNECT localhost:8443 ") && head.contains("Proxy-Authorization: Basic dXNlcjpzZWNyZXQ="), head);
			} finally {
				thread.shutdown();
			}
		}
	}

	private static void pipe(InputStream in, OutputStream out) {
		Thread t = new Thread(() -> {
			try {
				in.transferTo(out);
			} catch (IOException closed) {
				// the test is over
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test
	void aSecondMessageGoesThroughTheTunnelTheFirstOpened(@TempDir Path dir) throws Exception {
		Path store = dir.resolve("member.p12");
		assertTrue(new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "m",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-keystore", store.toString(),
				"-storetype", "PKCS12", "-storepass", "secret").inheritIO().start().waitFor() == 0);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store.toFile()), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		System.setProperty("javax.net.ssl.trustStore", store.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		AtomicInteger gets = new AtomicInteger();
		try (ServerSocket member = tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
				ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread memberThread = new Thread(() -> {
				try (Socket s = member.accept()) {
					String head;
					while ((head = ProxiedConnectionThreadTest.readHead(s.getInputStream())) != null && head.startsWith("GET ")) {
						gets.incrementAndGet();
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nServer: member\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1));
					}
				} catch (IOException closed) {
					// the test is over
				}
			});
			memberThread.setDaemon(true);
			memberThread.start();
			useProxy(dir, proxy.getLocalPort());
			arrayData data = new arrayData();
			data.serverSet("localhost");
			data.portSet(String.valueOf(member.getLocalPort()));
			CommThread thread = new CommThread(data, true);
			thread.setInitialPause(false);
			thread.addMessage(new PageGetMessage("/a"), (CommLog) null);
			thread.addMessage(new PageGetMessage("/b"), (CommLog) null);
			thread.start();

			proxy.setSoTimeout(10000);
			try (Socket client = proxy.accept(); Socket toMember = new Socket(InetAddress.getLoopbackAddress(), member.getLocalPort())) {
				ProxiedConnectionThreadTest.readHead(client.getInputStream());
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				pipe(client.getInputStream(), toMember.getOutputStream());
				pipe(toMember.getInputStream(), client.getOutputStream());
				for (int i = 0; i < 100 && gets.get() < 2; i++)
					Thread.sleep(100);
				assertEquals(2, gets.get());
			} finally {
				thread.shutdown();
				System.clearProperty("javax.net.ssl.trustStore");
				System.clearProperty("javax.net.ssl.trustStorePassword");
			}
		}
	}
}
