package wc.utils.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.DataEntry;
import unnamed.WarEntryIterator;

class warFileHandlerTest {

	@TempDir
	Path dir;

	private static void write(warFileHandler war, String name, boolean compressed, String text) throws IOException {
		try (OutputStream out = war.openOutputStream(name, compressed)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String read(warFileHandler war, String name) throws IOException {
		try (InputStream in = war.openInputStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void listArchiveIsWrittenAndReadBackInItsFormat() throws IOException {
		String file = dir.resolve("data.war").toString();
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 5000; i++) {
			big.append("host").append(i).append(".example.com\u00021\n");
		}
		warFileHandler war = new warFileHandler(file);
		write(war, "/Lists/20260101/categories.csv", true, "News,1,2,0,false,false,false,true,true\nShopping,2,2,0,false,false,false,true,true\n");
		write(war, "/Lists/20260102/categories.csv", false, "Sports,3,2,0,false,false,false,true,true\n");
		write(war, "/Lists/20260102/rules.data", true, big.toString());
		for (int i = 0; i < 6; i++) {
			write(war, "/Lists/20260102/f" + i + ".txt", i % 2 == 0, "file " + i);
		}
		// a second stream appends to an existing entry
		write(war, "/Lists/20260102/f0.txt", true, " more");
		// a file that is made but never written is sound too
		war.touchFile("/Empty/touched.txt", false);
		war.close();

		warFileHandler reopened = new warFileHandler(file);
		assertTrue(reopened.integrityTest());
		assertEquals(List.of("20260101", "20260102"), reopened.listDirs(" /Lists/ ").stream().sorted().toList());
		assertEquals(8, reopened.listFiles("/Lists/20260102").size());
		assertEquals(big.toString(), read(reopened, "\\Lists\\20260102\\rules.data"));
		assertEquals("file 0 more", read(reopened, "/Lists/20260102/f0.txt"));
		assertEquals("file 5", read(reopened, "/Lists/20260102/f5.txt"));
		assertFalse(reopened.fileExists("/Lists/20260103/rules.data"));
		assertThrows(IOException.class, () -> reopened.openInputStream("/Lists/missing"));
		reopened.close();

		List<String> rows = new ArrayList<>();
		WarEntryIterator it = new WarEntryIterator(file, "categories.csv");
		while (it.hasNext()) {
			DataEntry entry = it.next();
			rows.add(entry.getFolder() + ":" + entry.getLine().split(",")[0]);
		}
		assertEquals(3, rows.size());
		assertTrue(rows.containsAll(List.of("20260101:News", "20260101:Shopping", "20260102:Sports")));
	}
}
