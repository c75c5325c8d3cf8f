package wc.cf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class cfsVersionTest {

	/** Runs a version main as its README line does: in the folder that holds build/classes/META-INF/MANIFEST.MF. */
	private static String run(Path dir, String mainClass, String... args) throws Exception {
		String java = ProcessHandle.current().info().command().orElse("java");
		String[] cmd = new String[4 + args.length];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = mainClass;
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		p.waitFor(20, TimeUnit.SECONDS);
		return out;
	}

	@Test
	void theVersionsAreReadFromTheBuildManifest(@TempDir Path dir) throws Exception {
		Path meta = Files.createDirectories(dir.resolve("build/classes/META-INF"));
		Files.writeString(meta.resolve("MANIFEST.MF"), "Manifest-Version: 1.0\ncyfin-version: 9.7.1.0\n"
				+ "cyblock-version: 9.6.10.0\nbuild-number: 4711\nrelease-date: Mar 05, 2024 10:20:30\n");

		assertEquals("Cyfin v971", run(dir, "wc.cf.server.cfsVersion"));
		assertEquals("9.7.1", run(dir, "wc.cf.server.cfsVersion", "get_version_long"));
		assertEquals("4711", run(dir, "wc.cf.server.cfsVersion", "build_number"));
		long released = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH).parse("Mar 05, 2024 10:20:30").getTime();
		assertEquals(Long.toString(released), run(dir, "wc.cf.server.cfsVersion", "get_release_date"));
		assertEquals("CyBlock v9610", run(dir, "wc.cyblock.server.cbsVersion"));
		assertEquals("9610", run(dir, "wc.cyblock.server.cbsVersion", "short"));
	}

	@Test
	void withoutAManifestTheVersionReadsAsAnError(@TempDir Path dir) throws Exception {
		assertEquals("ERROR:build-number", run(dir, "wc.cf.server.cfsVersion", "build_number"));
		assertEquals("", run(dir, "wc.cf.server.cfsVersion", "get_release_date"));
	}
}
