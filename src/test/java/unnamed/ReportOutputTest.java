package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportOutputTest {

	@TempDir
	Path dir;

	@Test
	void htmlReportIsWrittenInChunksAndASectionCanBeRolledBack() throws IOException {
		Path file = dir.resolve("out/report.html");
		ReportOutput out = new BufferedReportWriter(8, new HtmlReportWriter(file.toString()));
		out.accept("<html>");
		out.accept("<h1>Top Users</h1>");
		out.mark();
		out.accept("<table>broken");
		out.reset();
		out.accept("<p>no data</p></html>");
		assertTrue(out.close());
		assertEquals("<html><h1>Top Users</h1><p>no data</p></html>", Files.readString(file));
	}

	@Test
	void csvReportGoesIntoOneZipEntryBesideTheRequestedName() throws IOException {
		ReportOutput out = new BufferedReportWriter(4, new CsvReportWriter(dir.resolve("report.csv").toString()));
		out.accept("user,hits\n");
		out.accept("alice,3\n");
		assertFalse(out.supportsMark());
		assertThrows(IOException.class, out::mark);
		assertTrue(out.close());
		assertEquals(dir.resolve("report.zip").toString(), out.getPath());
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(dir.resolve("report.zip")))) {
			ZipEntry entry = zip.getNextEntry();
			assertEquals("report.csv", entry.getName());
			assertEquals("user,hits\nalice,3\n", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			assertNull(zip.getNextEntry());
		}
	}

	@Test
	void writerNeverWrittenToLeavesNoFile() throws IOException {
		HtmlReportWriter out = new HtmlReportWriter(dir.resolve("empty.html").toString());
		assertFalse(out.close());
		assertFalse(Files.exists(dir.resolve("empty.html")));
	}
}
