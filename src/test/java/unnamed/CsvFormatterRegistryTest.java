package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.utils.utilProductPaths;

class CsvFormatterRegistryTest {

	private static String username(ReportOptions options) {
		CsvFormatterRegistry registry = new CsvFormatterRegistry();
		registry.render(options, new GaiDirectInterfaceWrapper(GroupTree::new), Locale.ENGLISH, License2.builder().build());
		return registry.apply("ReportUsernameFormatter").apply("alice");
	}

	@Test
	void userNamesAreAnonymizedOnlyWhenTheReportAsksForIt(@TempDir Path install) {
		utilProductPaths.reset(install.toString(), "cf");
		assertEquals("alice", username(ReportOptions.builder().setAutoOpen(true).build()));
		assertNotEquals("alice", username(ReportOptions.builder().setAnonymousIds(true).build()));
	}
}
