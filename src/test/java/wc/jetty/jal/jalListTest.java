package wc.jetty.jal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import unnamed.CbsConfig;
import unnamed.CfsData;
import unnamed.DeviceAddress;
import unnamed.LoadUrlListJob;
import unnamed.StartupLogging;
import wc.utils.jobqueue.jobQueue;
import wc.utils.list.listhackInterface;
import wc.utils.utilProductPaths;
import wc.utils.war.warFileHandler;

/**
 * The console's manual list update: the list's download server (a stand-in on loopback) serves
 * the missing daily list files, which are merged into the list and loaded.
 */
class jalListTest {

	@TempDir
	Path root;

	static void writeList(Path file, String date, String rules, String categories) throws Exception {
		warFileHandler war = new warFileHandler(file.toString());
		try (OutputStream out = war.openOutputStream("/Lists/" + date + "/rules.data")) {
			out.write(rules.getBytes(StandardCharsets.UTF_8));
		}
		try (OutputStream out = war.openOutputStream("/Lists/" + date + "/categories.csv")) {
			out.write(categories.getBytes(StandardCharsets.UTF_8));
		}
		war.close();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		boolean done;
		while (!(done = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(done, "timed out");
	}

	/** The proxy's folders in a test folder, its configuration; answers the list's folder. */
	static Path install(Path root) throws Exception {
		utilProductPaths.reset(root.toString(), "cyblock");
		StartupLogging.init();
		Files.createDirectories(Path.of(utilProductPaths.getDbDirectory()));
		CfsData.cfsConfig = new CbsConfig(root.toString(), "cbs.cfg");
		CfsData.cfsConfig.initialize(null);
		return Files.createDirectories(Path.of(utilProductPaths.createPluginPath("data")));
	}

	@Test
	void aManualUpdateDownloadsTheMissingDaysFromTheListServerAndLoadsThemAndAFailingServerLeavesTheList() throws Exception {
		Path data = install(root);
		// a list of five days ago: young enough to load without an age warning
		String loaded = LocalDate.now().minusDays(5).format(DateTimeFormatter.BASIC_ISO_DATE);
		writeList(data.resolve("data.war"), loaded, "*.games.example\u000219\n", "Games,19,2,0,false,false,false,true,true\n");
		LoadUrlListJob load = new LoadUrlListJob();
		load.setConfig(CfsData.cfsConfig);
		jobQueue.getInstance().enqueue(load, true);
		await(load::isFrozen);
		assertTrue(load.isSuccess());
		assertEquals(19, listhackInterface.getInstance().getCategoryUid("www.games.example", DeviceAddress.fourSerial));

		List<String> requested = new ArrayList<>();
		AtomicBoolean broken = new AtomicBoolean(true);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/lists/standard/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			String day = path.substring(path.lastIndexOf('/') + 1);
			byte[] body = new byte[0];
			int status = broken.get() ? 500 : 404;
			if (!broken.get() && requested.size() == 1) {
				try {
					Path update = root.resolve(day + ".war");
					writeList(update, day, "*.casino.example\u000277\n", "Gambling,77,3,0,false,false,false,true,true\n");
					body = Files.readAllBytes(update);
					status = 200;
				} catch (Exception e) {
					status = 500;
				}
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			HashMap<String, String> settings = new HashMap<>();
			settings.put("httpUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/standard/list.war");
			settings.put("ftpUrl", "/lists/standard/");
			assertTrue(new jalAdministration().setDownloadSettings(settings));
			assertEquals(-1, listhackInterface.getInstance().getCategoryUid("www.casino.example", DeviceAddress.fourSerial));

			// a failing list server leaves the loaded list as it is
			jalList console = new jalList();
			assertTrue(new JSONObject(console.startManualDownload("s1")).getBoolean("success"));
			JSONObject[] status = new JSONObject[1];
			await(() -> !(status[0] = new JSONObject(console.checkManualDownload("s1"))).getBoolean("running"));
			assertFalse(requested.isEmpty());
			assertEquals(19, listhackInterface.getInstance().getCategoryUid("www.games.example", DeviceAddress.fourSerial));
			assertEquals(-1, listhackInterface.getInstance().getCategoryUid("www.casino.example", DeviceAddress.fourSerial));

			broken.set(false);
			requested.clear();
			assertTrue(new JSONObject(console.startManualDownload("s2")).getBoolean("success"));
			await(() -> !(status[0] = new JSONObject(console.checkManualDownload("s2"))).getBoolean("running"));
			assertFalse(status[0].getBoolean("failed"), status[0].toString());
			assertTrue(requested.get(0).matches("/lists/standard/\\d{6}/\\d{8}"), requested.toString());
			assertEquals(77, listhackInterface.getInstance().getCategoryUid("www.casino.example", DeviceAddress.fourSerial));
			assertEquals(19, listhackInterface.getInstance().getCategoryUid("www.games.example", DeviceAddress.fourSerial));
		} finally {
			server.stop(0);
		}
	}
}
