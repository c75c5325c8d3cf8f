package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.CbsConfig;
import unnamed.CfsData;
import unnamed.ClassificationIoManager;
import unnamed.DeviceAddress;
import unnamed.StartupLogging;
import wc.jetty.jal.jalCategories;
import wc.jetty.jal.jalClassificationPolicies;
import wc.reporter.configurables.classificationManager;
import wc.utils.list.listhackInterface;
import wc.utils.utilProductPaths;
import wc.utils.war.warFileHandler;

/**
 * The category the proxy finds for a url: from the loaded list, and from the custom categories
 * made in the console, which come first; the category console's url check and classification
 * names.
 */
class ListModificationsTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void startTheList() throws Exception {
		utilProductPaths.reset(root.toString(), "cyblock");
		StartupLogging.init();
		Files.createDirectories(Path.of(utilProductPaths.getDbDirectory()));
		Path data = Files.createDirectories(Path.of(utilProductPaths.createPluginPath("data")));
		warFileHandler war = new warFileHandler(data.resolve("data.war").toString());
		try (OutputStream out = war.openOutputStream("/Lists/20260101/rules.data")) {
			out.write("*.games.example\u000219\nnews.example.org\u000212\n".getBytes(StandardCharsets.UTF_8));
		}
		try (OutputStream out = war.openOutputStream("/Lists/20260101/categories.csv")) {
			out.write("Games,19,2,0,false,false,false,true,true\nNews,12,1,0,false,false,false,true,true\n"
					.getBytes(StandardCharsets.UTF_8));
		}
		war.close();
		assertTrue(listhackInterface.getInstance().startup());
		CfsData.cfsConfig = new CbsConfig(root.toString(), "cbs.cfg");
	}

	private static int category(String url) {
		return listhackInterface.getInstance().getCategoryUid(url, DeviceAddress.fourSerial);
	}

	@Test
	void customCategoriesComeBeforeTheListAndLeaveWithTheirUrls() throws Exception {
		ListModifications console = new ListModifications(DeviceAddress.fourSerial.getSerialNumber());
		assertEquals(19, category("http://www.games.example/play"));
		assertEquals(12, category("news.example.org/private/page"));

		JSONObject saved = new JSONObject(console.saveCategoryUrls(new JSONObject().put("category", "new")
				.put("categoryname", "Private").put("urls", new JSONArray().put("news.example.org/private")
						.put("*.casino.example").put("chess.games.example")).toString()));
		assertTrue(saved.getBoolean("success"), saved.toString());
		int custom = saved.getJSONObject("response").getInt("id");
		assertTrue(custom >= ListModifications.CUSTOM_CATEGORY_START_INDEX);

		assertEquals(custom, category("news.example.org/private/page"));
		assertEquals(12, category("news.example.org/public/page"));
		assertEquals(custom, category("https://www.casino.example/"));
		assertEquals(custom, category("chess.games.example/board"));
		assertEquals(19, category("www.games.example/play"));
		JSONObject checked = new JSONObject(console.checkUrl(new JSONObject().put("url", "www.casino.example").toString()));
		assertEquals("Private", checked.getJSONArray("matches").getJSONObject(0).getString("category"), checked.toString());

		assertTrue(new JSONObject(console.deleteCategory(custom)).getBoolean("success"));
		assertEquals(12, category("news.example.org/private/page"));
		assertEquals(19, category("chess.games.example/board"));
		assertFalse(console.getCategories(true).contains("Private"));
		// the name is free again
		assertTrue(new JSONObject(console.saveCategoryUrls(new JSONObject().put("category", "new").put("categoryname", "Private")
				.put("urls", new JSONArray().put("*.casino.example")).toString())).getBoolean("success"));
	}

	@Test
	void theCategoryConsoleChecksACustomCategorysUrl() throws Exception {
		new ListModifications(DeviceAddress.fourSerial.getSerialNumber()).saveCategoryUrls(new JSONObject().put("category", "new")
				.put("categoryname", "Betting").put("urls", new JSONArray().put("*.bets.example")).toString());
		HashMap<String, String> form = new HashMap<>();
		form.put("url", "www.bets.example");
		JSONObject checked = new JSONObject(new jalCategories().checkUrl(form));
		JSONObject match = checked.getJSONArray("matches").getJSONObject(0);
		assertEquals("Betting", match.getString("category"), checked.toString());
		assertEquals("Custom Category List", match.getString("method"));
		assertEquals("Allow", match.getString("blockorallow"));
	}

	@Test
	void classificationsAreRenamedAndStored() throws Exception {
		jalCategories console = new jalCategories();
		HashMap<Object, String> names = new HashMap<>();
		names.put(2L, "Blocked sites");
		console.renameClassification(names);
		assertEquals("Blocked sites", console.getUserClassifications().get("2"));
		assertEquals("Acceptable", console.getUserClassifications().get("1"));
		assertTrue(Files.readString(Path.of(ClassificationIoManager.POLICY_FILE_PATH)).contains("localizedName=\"Blocked sites\""));
	}

	@Test
	void classificationPoliciesAreReadBackWithTheirNamesAndClassifications() throws Exception {
		ListModifications lists = new ListModifications(DeviceAddress.fourSerial.getSerialNumber());
		int poker = new JSONObject(lists.saveCategoryUrls(new JSONObject().put("category", "new").put("categoryname", "Poker")
				.put("urls", new JSONArray().put("poker.example")).toString())).getJSONObject("response").getInt("id");
		HashMap<String, String> form = new HashMap<>();
		form.put("Poker", "2");
		jalClassificationPolicies console = new jalClassificationPolicies();
		// each change is written out and read back in
		assertTrue(console.addClassificationPolicy("Casino", form).isSuccess());
		assertTrue(console.addClassificationPolicy("Unsorted", new HashMap<>()).isSuccess());

		assertTrue(console.getAllClassificationPolicyNames(0).containsAll(List.of("Casino", "Unsorted")),
				console.getAllClassificationPolicyNames(0).toString());
		assertEquals(2, classificationManager.getInstance().queryByName("Casino").getClassification(poker).classificationIndexGet());
	}

	@Test
	void theDefaultClassificationsHaveTheirNames() {
		Map<String, String> names = new jalClassificationPolicies().getClassifications();
		assertEquals("Neutral", names.get("0"));
		assertEquals("Acceptable", names.get("1"));
	}
}
