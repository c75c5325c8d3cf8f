package wc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import wc.cf.server.cfs;
import wc.reporter.metric.server.MetricServerNode;

class utilStartApplicationTest {

	static Path install;

	@AfterAll
	static void removeInstall() {
		// best effort: threads that outlive stop (the exclude file watcher) may still write here
		try (Stream<Path> files = Files.walk(install)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException | UncheckedIOException e) {
			// left for the system's temp cleanup
		}
	}

	@Test
	void stopEndsConsoleAndThreadsAndMovesTheProfileToTheLogFolder() throws Exception {
		install = Files.createTempDirectory("cfs-install");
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
		int port = wc.cf.server.cfsStartTest.freePort();
		Files.writeString(install.resolve("wc/cf/db/kvpairs.json"), new JSONObject().put("KV_INTERFACE_CONFIGURATION",
				"{\"http\":{\"enabled\":true,\"port\":" + port + "},\"https\":{\"enabled\":false,\"port\":0},"
						+ "\"options\":{\"forceredirect\":false}}").toString());
		System.setProperty("derby.system.home", install.resolve("wc/cf/db").toString());
		MetricServerNode.shared();

		cfs.main(new String[] { "x", install.toString(), "cfs.cfg", "1" });
		List<Thread> workers = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("WCEventHandler") || t.getName().startsWith("BrokerServiceThread")).toList();
		assertEquals(2, workers.size(), "event thread and job queue broker running");

		// the service wrapper stops the product through its listener
		Constructor<utilStartApplication> made = utilStartApplication.class.getDeclaredConstructor();
		made.setAccessible(true);
		assertEquals(3, made.newInstance().stop(3));

		assertTrue(cfs.jettyServer.isStopped());
		for (Thread t : workers) {
			t.join(5000);
			assertFalse(t.isAlive(), t.getName() + " ended");
		}
		Path log = install.resolve("wc/cf/log");
		assertFalse(Files.exists(log.resolve("sprofile.html")));
		assertTrue(Files.readString(log.resolve("sprofile_stop.html")).contains("<html>"), "profile moved to the log folder");
		String eventLog = Files.readString(log.resolve("eventlog.html"));
		assertTrue(eventLog.contains("System - Stopped"), eventLog);
	}
}
