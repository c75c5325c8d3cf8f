package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.utils.utilProductPaths;

/**
 * A transfer of custom categories and their urls into the stand-alone store.
 */
class UrlCustomizationTransfersTest {

	@TempDir
	Path root;

	@Test
	void categoriesKeepTheSentIndexSoTheirUrlsStayWithThem() throws Exception {
		utilProductPaths.reset(root.toString(), "cyblock");
		StartupLogging.init();
		Files.createDirectories(Path.of(utilProductPaths.getDbDirectory()));
		JSONObject request = new JSONObject()
				.put("customcategories", new JSONArray().put(new JSONObject().put("index", 1005).put("name", "Games")))
				.put("customurls", new JSONArray().put(new JSONObject().put("index", 1005).put("entry", "games.example")));

		JSONObject answer = ((JsonMessages.JsonMessage) new UrlCustomizationTransfers.UrlCustomizationTransferHandler(
				DeviceAddress.fourSerial).handle(request)).toJson();
		assertTrue(answer.getBoolean("success"), answer.toString());

		UrlCategoryStore store = ServiceLocator.getUrlCategoryStore(DeviceAddress.fourSerial);
		assertEquals("Games", store.getCategoryName(1005, null));
		assertEquals(List.of("games.example"), List.copyOf(store.getCategoryUrls(1005)));
	}
}
