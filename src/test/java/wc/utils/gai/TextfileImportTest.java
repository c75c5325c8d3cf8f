package wc.utils.gai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.DeviceAddress;
import unnamed.GaiRecord;
import unnamed.GaiStore;
import unnamed.GroupTree;
import unnamed.IdEntryValidator;
import unnamed.ImportJob;

/**
 * Users and groups imported from a delimited text file into the directory tree.
 */
class TextfileImportTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void builtInGroups() {
		GroupTree tree = GaiStore.getInstance().getTree();
		for (String[] g : new String[][] { { "Enterprise", "1", "0" }, { "Ungrouped IDs", "2", "1" }, { "VIP", "3", "1" } }) {
			GaiRecord r = new GaiRecord();
			r.putField("name", g[0]);
			r.putField("uid", g[1]);
			r.putField("parentUid", g[2]);
			GaiStore.addToTree(tree, r);
		}
	}

	@Test
	void importsEachLineUnderItsGroup() throws Exception {
		Path file = dir.resolve("users.txt");
		Files.writeString(file, "\uFEFFcarol|Carol Cole|Finance\n"
				+ "# a comment\n"
				+ "\n"
				+ "dave|Dave Dunn|Finance\n"
				+ "carol|Carol Again|Finance\n");
		gaiImportTextfileData data = new gaiImportTextfileData();
		data.importFile = file.toString();
		ImportJob job = new ImportJob(DeviceAddress.fourSerial);

		gaiImportTextfileData.ImportStats stats = data.importTextfile(job, new IdEntryValidator());

		assertEquals(5, stats.totalLines);
		assertEquals(2, stats.skippedCount);
		assertEquals(1, stats.rejectedCount);
		assertTrue(job.isUserImported("carol"));
		assertTrue(job.isUserImported("dave"));
		assertTrue(data.lastImportedTime > 0);

		List<GaiRecord> underRoot = job.getImportGroups().get(GroupTree.getRootUid());
		assertEquals(List.of("Finance"), underRoot.stream().map(r -> r.getField("name")).collect(Collectors.toList()));
		long finance = Long.parseLong(underRoot.get(0).getField("uid"));
		List<String> users = job.getImportGroups().get(finance).stream()
				.map(r -> r.getField("name") + "=" + r.getField("fullname")).sorted().collect(Collectors.toList());
		assertEquals(List.of("carol=Carol Cole", "dave=Dave Dunn"), users);
	}

	@Test
	void aMissingFileIsReported() {
		gaiImportTextfileData data = new gaiImportTextfileData();
		data.importFile = dir.resolve("none.txt").toString();
		assertThrows(FileNotFoundException.class, () -> data.importTextfile(new ImportJob(DeviceAddress.fourSerial), new IdEntryValidator()));
		assertEquals(-1, data.lastImportedTime);
	}
}
