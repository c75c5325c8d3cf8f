package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.utils.utilProductPaths;

class PdfReportWriterTest {

	@TempDir
	static Path install;

	@TempDir
	Path dir;

	/** The converter folder of a software install: a link that an update left broken, and the program beside it. */
	@BeforeAll
	static void converterFolder() throws IOException {
		ProductInitializer.initialize();
		utilProductPaths.reset(install.toString(), "cf");
		Path folder = Files.createDirectories(Paths.get(utilProductPaths.getPDFCreatorDirectory()));
		Path program = Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
				.map(p -> Paths.get(p, "wkhtmltopdf")).filter(Files::isExecutable).findFirst()
				.orElseThrow(() -> new IllegalStateException("the PDF reports need the wkhtmltopdf program"));
		Files.copy(program, folder.resolve("wkhtmltopdf-amd64"));
		Files.createSymbolicLink(folder.resolve("wkhtmltopdf"), folder.resolve("wkhtmltopdf-old"));
	}

	@Test
	void htmlReportIsConvertedToPdfAndTheHtmlRemoved() throws IOException {
		ReportOutput out = new BufferedReportWriter(8192, new PdfReportWriter(dir.resolve("report.html").toString()));
		out.accept("<html><body><h1>Top Users</h1><table><tr><td>ann</td><td>2</td></tr></table></body></html>");
		assertTrue(out.close());

		assertEquals(dir.resolve("report.pdf").toString(), out.getPath());
		byte[] pdf = Files.readAllBytes(dir.resolve("report.pdf"));
		assertEquals("%PDF", new String(pdf, 0, 4));
		assertFalse(Files.exists(dir.resolve("report.html")));
		assertTrue(Files.exists(Paths.get(utilProductPaths.getPDFCreatorDirectory(), "wkhtmltopdf")), "the broken link is mended");
	}

	@Test
	void failedConversionKeepsTheHtmlAndThrows() throws IOException {
		ReportOutput out = new PdfReportWriter(dir.resolve("broken.html").toString());
		out.accept("<html><body><img src=\"" + dir.resolve("missing.png").toUri() + "\"></body></html>");
		assertThrows(IOException.class, out::close);
		assertTrue(Files.exists(dir.resolve("broken.html")));
		assertFalse(Files.exists(dir.resolve("broken.pdf")));
	}
}
