package wc.jetty.jal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.utils.utilProductPaths;

/**
 * A classification renamed through the console is saved to the classification policy file and
 * read back from it.
 */
class jalClassificationPoliciesTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void install() throws Exception {
		utilProductPaths.reset(root.toString(), "cf");
		Files.createDirectories(Path.of(utilProductPaths.getDbDirectory()));
	}

	@Test
	void aRenamedClassificationIsSavedAndReadBack() {
		jalClassificationPolicies policies = new jalClassificationPolicies();

		assertTrue(policies.editClassification(1, "Sales & Marketing", "#669933").isSuccess());

		assertEquals("Sales & Marketing", policies.getClassifications().get("1"));
	}
}
