package wc.jetty.jal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.ReportGroupRecord;
import wc.utils.utilProductPaths;

/** The console's list of Web sites excluded from reports (db/excludewebsites.txt). */
class jalCategoriesTest {

	@TempDir
	Path root;

	@Test
	void aSingleAsteriskIsKeptAmongTheExcludedSites() throws Exception {
		String oldRoot = utilProductPaths.getRootDirectory();
		utilProductPaths.reset(root.toString(), "cf");
		try {
			Files.createDirectories(Paths.get(utilProductPaths.getDbDirectory()));
			ReportGroupRecord.reset();
			jalCategories categories = new jalCategories();
			assertEquals(0, new JSONObject(categories.getExcludeUrls()).length());
			categories.setExcludeUrls(new HashMap<>(Map.of("urls", "ads.example.com\r\n*")));
			JSONObject excluded = new JSONObject(categories.getExcludeUrls());
			assertEquals(2, excluded.length());
			assertEquals("ads.example.com", excluded.getString("1"));
		} finally {
			ReportGroupRecord.reset();
			utilProductPaths.reset(oldRoot, "cf");
		}
	}
}
