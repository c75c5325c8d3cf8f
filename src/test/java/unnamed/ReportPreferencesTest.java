package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The report settings (style, language, advanced options) kept in db/preferences/report.txt. */
class ReportPreferencesTest {

	@TempDir
	Path dir;

	@Test
	void aFileThatCannotBeReadIsNotOverwrittenByASetting() throws Exception {
		Path file = dir.resolve("report.txt");
		// written by another tool in Latin-1: not readable as UTF-8
		byte[] content = "language=Fran\u00e7ais\nstyle=classic\n".getBytes(StandardCharsets.ISO_8859_1);
		Files.write(file, content);
		new ReportPreferences(file).setValue("style", "default");
		assertArrayEquals(content, Files.readAllBytes(file));
	}
}
