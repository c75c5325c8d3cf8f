package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class utilStringPatternsTest {

	@Test
	void patternsSavedToTheirFileAreReadBack(@TempDir Path dir) {
		String file = dir.resolve("patterns.xml").toString();
		utilStringPatterns saved = new utilStringPatterns(file);
		saved.setPatterns(Set.of("*", "/(.*)&(.*)/$1 and $2/"));
		saved.toDisk();

		utilStringPatterns read = new utilStringPatterns(file);
		assertTrue(read.parse());
		assertEquals(saved.getPatterns(), read.getPatterns());
		assertTrue(read.match("anything"));
		assertEquals("salt and pepper", read.replace("salt&pepper"));
	}

	@Test
	void newPatternsReplaceTheStoredRegexes() {
		utilStringPatterns patterns = new utilStringPatterns();
		patterns.setPatterns(Set.of("/a.*/x/"));
		patterns.setPatterns(Set.of("b"));
		assertFalse(patterns.match("abc"));
		assertEquals(Set.of("b"), patterns.getPatterns());
	}
}
