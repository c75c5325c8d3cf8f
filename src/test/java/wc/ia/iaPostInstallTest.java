package wc.ia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.RotCipher;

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
	}

	@Test
	void aWrongArgumentCountTouchesNothing(@TempDir Path install) throws Exception {
		iaPostInstall.main(new String[] {install.toString()});
		try (var files = Files.list(install)) {
			assertEquals(0, files.count());
		}
	}
}
