package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.cf.server.cfs;
import wc.cyblock.server.cbs;

/**
 * ftp:// requests sent to the proxy that cbs starts reach an FTP server on loopback: a directory is
 * listed as a page, a file is fetched, a directory named like a file is listed and a missing file
 * gets the proxy's 404 page.
 */
class FtpProxyContentHandlerTest {

	private static FtpServer ftp;

	@AfterAll
	static void stop() throws Exception {
		cfs.jettyServer.stop();
		ftp.stop();
	}

	@Test
	void listsAndFetchesThroughTheProxy(@TempDir Path dir) throws Exception {
		Path install = dir.resolve("install");
		Path home = Files.createDirectory(dir.resolve("ftp"));
		Files.writeString(home.resolve("report.txt"), "hello over ftp\n");
		Files.createDirectory(home.resolve("sub"));
		Files.writeString(home.resolve("sub/inner.txt"), "inner");
		int ftpPort = startFtp(home);

		Path shipped = Paths.get("install");
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = install.resolve(shipped.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		int proxyPort = freePort();
		int consolePort = freePort();
		Path db = install.resolve("wc/cyblock/db");
		Files.writeString(db.resolve("cbs.cfg"), "\nsapCommunicationPort=" + proxyPort + "\n", java.nio.file.StandardOpenOption.APPEND);
		Files.writeString(db.resolve("kvpairs.json"), new JSONObject().put("KV_INTERFACE_CONFIGURATION",
				"{\"http\":{\"enabled\":true,\"port\":" + consolePort + "},\"https\":{\"enabled\":false,\"port\":0},"
						+ "\"options\":{\"forceredirect\":false}}").toString());
		System.setProperty("derby.system.home", db.toString());

		cbs.main(new String[] { "x", install.toString(), "cbs.cfg", "0" });
		for (int i = 0; i < 100 && !accepts(proxyPort); i++) {
			Thread.sleep(200);
		}

		// the default rule asks for NTLM; the console turns authentication off for every address
		String rule = "{\"ruleid\":1,\"rank\":999,\"authtype\":\"DISABLED\",\"ipspec\":{\"ipspectype\":\"DEFAULT\"}}";
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + consolePort
				+ "/jal.php?class=cloud.Authentication&method=updateRule&arg%5B%5D=" + URLEncoder.encode(rule, StandardCharsets.UTF_8)).openConnection();
		c.setReadTimeout(20000);
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"success\":true"));

		String base = "ftp://reader:secret@127.0.0.1:" + ftpPort;
		String root = get(proxyPort, base + "/");
		assertTrue(root.startsWith("HTTP/1.1 200"), root);
		assertTrue(root.contains("<a href=\"/report.txt\">report.txt</a></TD><TD>15</TD>"), root);
		assertTrue(root.contains("<a href=\"/sub/\">sub/</a>"), root);

		String file = get(proxyPort, base + "/report.txt");
		assertTrue(file.startsWith("HTTP/1.0 200"), file);
		assertTrue(file.endsWith("\r\n\r\nhello over ftp\n"), file);

		String sub = get(proxyPort, base + "/sub");
		assertTrue(sub.contains("<a href=\"/sub/inner.txt\">inner.txt</a>"), sub);
		assertTrue(sub.contains("<a href=\"/sub/..\">Go up one directory...</a>"), sub);

		String missing = get(proxyPort, base + "/missing.txt");
		assertTrue(missing.startsWith("HTTP/1.0 404"), missing);
	}

	/** One proxy request; the answer is read up to its length or the end of the connection. */
	private static String get(int proxyPort, String url) throws Exception {
		try (Socket s = new Socket("127.0.0.1", proxyPort)) {
			s.setSoTimeout(15000);
			s.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			InputStream in = s.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
				String text = out.toString(StandardCharsets.ISO_8859_1);
				int end = text.indexOf("\r\n\r\n");
				int at = text.indexOf("Content-Length: ");
				if (end > 0 && at > 0 && at < end
						&& text.length() - end - 4 == Integer.parseInt(text.substring(at + 16, text.indexOf("\r\n", at)).trim())) {
					break;
				}
			}
			return out.toString(StandardCharsets.ISO_8859_1);
		}
	}

	private static int startFtp(Path home) throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		serverFactory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setFile(Files.createFile(home.resolveSibling("users.properties")).toFile());
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName("reader");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		userManager.save(user);
		serverFactory.setUserManager(userManager);
		ftp = serverFactory.createServer();
		ftp.start();
		return ((DefaultFtpServer) ftp).getListener("default").getPort();
	}

	private static boolean accepts(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
