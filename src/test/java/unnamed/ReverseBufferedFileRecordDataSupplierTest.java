package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReverseBufferedFileRecordDataSupplierTest {

	/** A file of several blocks is read back block by block, every line once. */
	@Test
	void eachLineOfAFileOfSeveralBlocksIsReadOnce(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("access.log");
		List<String> written = new ArrayList<>();
		for (int i = 0; i < 1000; i++) {
			written.add(String.format("line%04d", i));
		}
		Files.write(log, written);

		ReverseBufferedFileRecordDataSupplier supplier = new ReverseBufferedFileRecordDataSupplier(log);
		supplier.open(null);
		List<String> read = new ArrayList<>();
		for (String line = supplier.readRecord(); line != null; line = supplier.readRecord()) {
			read.add(line);
		}
		supplier.close();

		assertEquals(written.size(), read.size());
		assertEquals(written.size(), read.stream().distinct().count());
	}
}
