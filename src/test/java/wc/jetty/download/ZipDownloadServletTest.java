package wc.jetty.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipDownloadServletTest {

	@Test
	void zipsTheFilesAndHandsThemOutOnce(@TempDir Path dir) throws Exception {
		Path a = Files.writeString(dir.resolve("a.log"), "first file");
		Path b = Files.writeString(dir.resolve("b.log"), "second file");
		DownloadRequest request = new DownloadRequest(null);
		request.filesAdd(a.toString());
		request.filesAdd(b.toString());
		request.filesAdd(dir.resolve("gone.log").toString());
		// a file of the same name from another folder gets its own entry
		Path other = Files.writeString(Files.createDirectories(dir.resolve("other")).resolve("a.log"), "third file");
		request.filesAdd(other.toString());
		String id = ZipDownloadServlet.downloadManager.addRequest(request);

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ZipDownloadServlet()), "/*");
		server.setHandler(context);
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/" + id + ".zip");
			HttpURLConnection first = (HttpURLConnection) url.openConnection();
			assertEquals(200, first.getResponseCode());
			assertEquals("attachment; filename=" + id + ".zip", first.getHeaderField("Content-Disposition"));
			Map<String, String> entries = new TreeMap<>();
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(first.getInputStream().readAllBytes()))) {
				for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
					entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			assertEquals(Map.of("a.log", "first file", "b.log", "second file", "1_a.log", "third file"), entries);

			HttpURLConnection second = (HttpURLConnection) url.openConnection();
			assertEquals(404, second.getResponseCode());
		} finally {
			server.stop();
		}
	}
}
