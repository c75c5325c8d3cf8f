package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			head.write(b);
			if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
				return head.toString(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	@Test
	void aProxyThatClosesWithItsChallengeGetsTheCredentialsOnANewConnection(@TempDir Path dir) throws Exception {
		ProductInitializer.initialize();
		utilProductPaths.reset(dir.toString(), "cfs");
		Files.createDirectories(Paths.get(utilProductPaths.createMyFilesPath("x")).getParent());
		try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			CfsData.cfsConfig = new cfsCfgMaster() {
			};
			CfsData.cfsConfig.put("useHttpProxyForArrays", true);
			CfsData.cfsConfig.put("httpProxyHost", "127.0.0.1");
			CfsData.cfsConfig.put("httpProxyPort", proxy.getLocalPort());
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
				readHead(first.getInputStream());
				first.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"p\"\r\n"
						+ "Connection: close\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			try (Socket second = proxy.accept()) {
				String head = readHead(second.getInputStream());
				assertTrue(head.startsWith("CONNECT localhost:8443 ") && head.contains("Proxy-Authorization: Basic dXNlcjpzZWNyZXQ="), head);
			} finally {
				thread.shutdown();
			}
		}
	}
}
