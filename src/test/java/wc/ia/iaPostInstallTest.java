package wc.ia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.CfsConfig;
import unnamed.RotCipher;
import wc.utils.utilProductPaths;

class iaPostInstallTest {

	private static void copyShippedInstall(Path install) throws Exception {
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
	}

	@Test
	void aNewInstallSetsUpTheFolderTheBuiltInGroupsAndTheSettings(@TempDir Path install) throws Exception {
		copyShippedInstall(install);
		Path db = install.resolve("wc/cf/db");
		Path cfg = db.resolve("cfs.cfg");
		// the installer writes the product code in its ROT13 form (ROT13 is its own inverse)
		Files.writeString(cfg, "PRODUCT_CODE=" + RotCipher.decodeROT13("CYFIN Reporter") + "\nCUSTOM_CATEGORY_LIMIT=200\n",
				StandardOpenOption.APPEND);

		iaPostInstall.main(new String[] {install.toString(), "cf"});

		assertTrue(Files.isDirectory(db.resolve("plugin")));
		List<String> lines = Files.readAllLines(cfg);
		assertEquals(1, lines.stream().filter(l -> l.startsWith("CUSTOM_CATEGORY_LIMIT=")).count());
		assertTrue(lines.contains("CUSTOM_CATEGORY_LIMIT=1000"));
		assertFalse(Files.exists(install.resolve("wc/eula.reset")), "a new install is not an upgrade");
		JSONObject kv = new JSONObject(Files.readString(db.resolve("kvpairs.json")));
		assertEquals("true", kv.getString("KV_LOG_FILE_DELETE_ENABLED"));

		// the built-in groups are written to a groups and ids file, one column a field of gai/fields.cfg
		String gai;
		try (Stream<Path> files = Files.list(install.resolve("wc/cf/gai"))) {
			gai = files.filter(p -> p.getFileName().toString().startsWith("gai")).map(p -> {
				try {
					return Files.readString(p);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}).collect(Collectors.joining());
		}
		assertTrue(gai.contains("Enterprise|1|root|0|-|"), gai);
		assertTrue(gai.contains("Ungrouped IDs|2|Enterprise|1|"), gai);
		assertTrue(gai.contains("VIP|3|Enterprise|1|"), gai);
		assertFalse(gai.contains("ERROR"), gai);
	}

	@Test
	void anUpgradeRunsTheStepsOfTheVersionsAboveIt(@TempDir Path install) throws Exception {
		copyShippedInstall(install);
		Path cfg = install.resolve("wc/cf/db/cfs.cfg");
		Files.writeString(cfg, "PRODUCT_CODE=" + RotCipher.decodeROT13("CYFIN Reporter") + "\nVISIT_FILTER=3\n",
				StandardOpenOption.APPEND);

		// a release candidate counts as one below its release: 9.6.3RC1 still gets the 9.6.3 visit filter step
		iaPostInstall.main(new String[] {install.toString(), "cf", "9.6.3RC1"});

		List<String> lines = Files.readAllLines(cfg);
		assertTrue(lines.contains("VISIT_FILTER=2"), lines.toString());
		assertTrue(lines.contains("VISIT_FILTER_SAME_URL=on"), lines.toString());
		assertTrue(Files.exists(install.resolve("wc/eula.reset")));
		assertFalse(Files.exists(install.resolve("wc/cf/db/kvpairs.json")), "the logfile auto delete is set on new installs only");

		// a two-digit major version is above every step: 10.1.0 runs none of them
		Path newer = Files.createDirectories(install.resolve("newer"));
		copyShippedInstall(newer);
		Path newerCfg = newer.resolve("wc/cf/db/cfs.cfg");
		Files.writeString(newerCfg, "PRODUCT_CODE=" + RotCipher.decodeROT13("CYFIN Reporter") + "\nVISIT_FILTER=3\n",
				StandardOpenOption.APPEND);
		iaPostInstall.main(new String[] {newer.toString(), "cf", "10.1.0"});
		assertTrue(Files.readAllLines(newerCfg).contains("VISIT_FILTER=3"));
		assertFalse(Files.exists(newer.resolve("wc/eula.reset")));
	}

	@Test
	void anUpgradeFromBeforeTheScheduleConversionFinishesAndTheInstallLoadsItsDatabase(@TempDir Path install) throws Exception {
		copyShippedInstall(install);
		Path db = install.resolve("wc/cf/db");
		Files.writeString(db.resolve("cfs.cfg"), "PRODUCT_CODE=" + RotCipher.decodeROT13("CYFIN Reporter") + "\n",
				StandardOpenOption.APPEND);

		// 8.5.0 runs every conversion: the scheduled reports (9.0.0) and the removal of dbs.cfg (9.2.7); the tool runs
		// as the installer runs it, on its own
		Process tool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "wc.ia.iaPostInstall", install.toString(), "cf", "8.5.0")
				.redirectErrorStream(true).redirectOutput(install.resolve("postinstall.log").toFile()).start();
		assertTrue(tool.waitFor(60, TimeUnit.SECONDS), "the upgrade did not finish");
		assertEquals(0, tool.exitValue(), Files.readString(install.resolve("postinstall.log")));
		assertFalse(Files.exists(db.resolve("dbs.cfg")));

		// the start reads the settings and the database configuration: the embedded database is configured again
		utilProductPaths.reset(install.toString(), "cf");
		System.setProperty("derby.system.home", db.toString());
		assertTrue(new CfsConfig(install.toString(), "cfs.cfg").loadDatabaseConfiguration());
		assertTrue(Files.readString(db.resolve("dbs.cfg")).contains("derby"));
	}

	@Test
	void theReportServerReadsItsCloudSettingFromItsOwnConfigFile(@TempDir Path install) throws Exception {
		Path db = Files.createDirectories(install.resolve("wc/cf/db"));
		Files.writeString(db.resolve("cfs.cfg"), "CLOUD_SYSTEM=true\n");
		utilProductPaths.reset(install.toString(), "cf");
		assertTrue(iaPostInstall.isCloudConfigured("cf"));
	}

	@Test
	void aWrongArgumentCountTouchesNothing(@TempDir Path install) throws Exception {
		iaPostInstall.main(new String[] {install.toString()});
		try (var files = Files.list(install)) {
			assertEquals(0, files.count());
		}
	}
}
