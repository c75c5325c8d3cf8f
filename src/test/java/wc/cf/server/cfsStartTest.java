package wc.cf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import wc.reporter.metric.server.MetricServerNode;

public class cfsStartTest {

	/** A free port below the range the system hands out to outgoing connections, so none made meanwhile takes it. */
	public static int freePort() throws Exception {
		for (int port = 20000 + new java.util.Random().nextInt(10000);; port++) {
			try (ServerSocket s = new ServerSocket(port)) {
				return port;
			} catch (java.net.BindException taken) {
			}
		}
	}

	/** A copy of install/ in the build folder (the running server keeps writing there until the JVM ends), its console on the port. */
	public static Path copyInstall(int consolePort) throws Exception {
		Path install = Files.createTempDirectory(Files.createDirectories(Paths.get("target").toAbsolutePath()), "cfs");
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
		Files.writeString(install.resolve("wc/cf/db/kvpairs.json"), new JSONObject().put("KV_INTERFACE_CONFIGURATION",
				"{\"http\":{\"enabled\":true,\"port\":" + consolePort + "},\"https\":{\"enabled\":false,\"port\":0},"
						+ "\"options\":{\"forceredirect\":false}}").toString());
		return install;
	}

	/** Starts a server (cfs or cbs) as a child process on an install copy, with the metric store of this JVM, its output appended to the log. */
	public static Process startProcess(String server, Path install, String product, Path log) throws Exception {
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dderby.system.home=" + install.resolve("wc/" + product + "/db"), "-Dwc.reporter.metric.esserver.name=127.0.0.1",
				"-Dwc.reporter.metric.esserver.port=" + MetricServerNode.shared().getPort(),
				"-cp", System.getProperty("java.class.path"), server, "x", install.toString(), product.equals("cf") ? "cfs.cfg" : "cbs.cfg", "0")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()))
				.start();
	}

	/** Starts cfs on the copy, with the metric store. */
	public static void start(Path install) throws Exception {
		System.setProperty("derby.system.home", install.resolve("wc/cf/db").toString());
		MetricServerNode.shared();
		cfs.main(new String[] { "x", install.toString(), "cfs.cfg", "0" });
	}

	@AfterAll
	static void stopConsole() throws Exception {
		cfs.jettyServer.stop();
	}

	@Test
	void startsOnTheInstallFolderAndAnswersAConsoleCall() throws Exception {
		int port = freePort();
		start(copyInstall(port));

		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port
				+ "/jal.php?class=jalHelp&method=getSystemStatus&arg%5B%5D=&arg%5B%5D=").openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(20000);
		JSONObject status = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(status.has("cfg_ok") || status.has("cfg_warning") || status.has("cfg_error"), status.toString());
		assertTrue(!"The configuration is not loaded.".equals(status.optString("cfg_error")), status.toString());
		// the report server runs no filter
		assertEquals("no_filter", new JSONObject(new wc.jetty.jal.jalFilter().getFilterStatusInfo()).getString("ERROR"));
	}
}
