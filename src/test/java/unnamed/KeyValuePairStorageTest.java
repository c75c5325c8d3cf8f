package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyValuePairStorageTest {

	/** A file that does not load (a value that is not a string) keeps its entries when a pair is put. */
	@Test
	void aFileThatFailsToLoadIsNotOverwrittenByPut(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("pairs.json");
		Files.writeString(file, "{\"count\":5,\"name\":\"YW5u\"}");
		new KeyValuePairStorage(file.toString()).put("other", "bob");
		assertEquals("{\"count\":5,\"name\":\"YW5u\"}", Files.readString(file));
	}
}
