package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.CfsData;
import unnamed.GaiStartupOperation;
import unnamed.ImportTextfileManager;
import unnamed.ProductInitializer;
import wc.cf.server.cfsCfgMaster;
import wc.jetty.jal.jalGaiImport;
import wc.utils.utilProductPaths;

/**
 * Users and groups added, looked up, changed and deleted through the console's groups-and-ids
 * calls, and imported from a text file, on the directory that the server loads at its start.
 */
class GroupsAndIdsTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void install() throws Exception {
		ProductInitializer.initialize();
		utilProductPaths.reset(root.toString(), "cf");
		Files.createDirectories(Path.of(utilProductPaths.getDbDirectory()));
		Files.createDirectories(Path.of(utilProductPaths.getGaiDirectory()));
		Files.copy(Path.of("install/wc/cf/gai/fields.cfg"), Path.of(utilProductPaths.createGaiPath("fields.cfg")));
		CfsData.cfsConfig = new cfsCfgMaster() {
		};
		System.setProperty("wc.logonaccounts.add.sendemail", "false");
		System.setProperty("wc.visualizer.disabled", "true");
		// as cfs loads the groups and ids at its start
		new GaiStartupOperation(cfsCfgMaster.instance).run();
		LogonAccounts logons = new LogonAccounts("444");
		logons.addAccessAccount(new JSONObject().put("acctname", "boss").put("email", "boss@example.com").put("type", "admin").toString());
	}

	private static HashMap<String, String> form(String... pairs) {
		HashMap<String, String> m = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put(pairs[i], pairs[i + 1]);
		}
		return m;
	}

	private static ArrayList<String> list(String... values) {
		return new ArrayList<>(List.of(values));
	}

	private static String groupUid(GroupsAndIds console, String name) {
		JSONArray groups = new JSONArray(console.getGroupListing());
		for (int i = 0; i < groups.length(); i++) {
			if (groups.getJSONObject(i).getString("name").equals(name)) {
				return String.valueOf(groups.getJSONObject(i).getLong("uid"));
			}
		}
		return null;
	}

	private static String gaiFiles() throws Exception {
		StringBuilder all = new StringBuilder();
		try (var files = Files.list(Path.of(utilProductPaths.getGaiDirectory()))) {
			for (Path f : files.filter(p -> p.getFileName().toString().startsWith("gai")).toList()) {
				all.append(Files.readString(f));
			}
		}
		return all.toString();
	}

	@Test
	void usersAndGroupsAreAddedLookedUpChangedAndDeleted() throws Exception {
		GroupsAndIds console = new GroupsAndIds("444", "boss");
		assertEquals("true", new JSONObject(console.add(form("idname", "Sales", "Type", "Group"), list("1"))).getString("success"));
		String sales = groupUid(console, "Sales");
		assertEquals("true", new JSONObject(console.add(form("idname", "alice", "fullname", "Alice Archer", "Type", "Id",
				"emailAddress", "alice@example.com"), list(sales))).getString("success"));
		console.add(form("idname", "bob", "fullname", "Bob Baker", "Type", "Id"), list(sales));
		assertTrue(gaiFiles().contains("alice|"));

		JSONArray ids = new JSONObject(console.getUserListing(Long.valueOf(sales))).getJSONArray("ids");
		assertEquals(2, ids.length());
		JSONObject alice = new JSONObject(console.getUserData(form("findid", "alice (Alice Archer)")));
		assertEquals("Enterprise - Sales", alice.getString("location"));
		assertEquals("alice@example.com", alice.getString("emailAddress"));
		assertEquals("alice", new JSONArray(console.getUserSuggestions2(form("typedId", "al"))).getJSONObject(0).getString("name"));

		// An id is changed by its name.
		console.modify(form("idname", "alice", "fullname", "Alice Cooper"), list(), list("alice"));
		assertEquals("Alice Cooper", new JSONObject(console.getUserData(form("findid", "alice"))).getString("fullname"));

		assertEquals("true", new JSONObject(console.delete(list(), list("alice"))).getString("success"));
		assertTrue(new JSONObject(console.getUserData(form("findid", "alice"))).has("error"));
		assertFalse(gaiFiles().contains("alice|"));
		// A deleted group takes its ids with it.
		console.delete(list(sales), list());
		assertEquals(null, groupUid(console, "Sales"));
		assertTrue(new JSONObject(console.getUserData(form("findid", "bob"))).has("error"));
	}

	@Test
	void aTextFileIsPreviewedAndImportedAndItsSettingsKept() throws Exception {
		assertEquals(true, jalGaiImport.cfgGet("importCanConfigureTextfile"));
		Path file = Files.writeString(root.resolve("users.txt"), "# exported\nann;Imports|Ann Smith\nben|Imports\n\n");
		JSONObject form = new JSONObject().put("filename", file.toString()).put("otherdelim", ";").put("delimiters", new JSONArray().put("pipe"))
				.put("numberOfLines", "5").put("id", "1").put("parent1", "2").put("fullname", "3").put("email", "")
				.put("parent2", "").put("parent3", "").put("parent4", "").put("parent5", "").put("parent6", "");
		GroupsAndIdsImport console = new GroupsAndIdsImport("444");
		JSONArray lines = new JSONObject(console.previewTextfileImport(form.toString())).getJSONArray("lines");
		assertEquals(2, lines.length());
		assertEquals("Ann Smith", lines.getJSONObject(0).getString("fullname"));

		assertEquals("2 of 2 users imported successfully", new JSONObject(console.performImport(form.toString())).getString("success"));
		GroupsAndIds ids = new GroupsAndIds("444", "boss");
		assertEquals("Enterprise - Imports", new JSONObject(ids.getUserData(form("findid", "ben"))).getString("location"));
		assertEquals(file.toString(), new JSONObject(console.getTextfileImportDefaults()).getString("importfile"));

		// on an appliance, text files are not imported while an import from another appliance is set
		System.setProperty("wc.product.appliance", "true");
		try {
			assertEquals(false, jalGaiImport.cfgGet("importCanConfigureAppliance"));
			ImportTextfileManager.getInstance().setImport(ImportTextfileManager.getInstance().defaultAppliance());
			assertEquals(true, jalGaiImport.cfgGet("importCanConfigureAppliance"));
			assertEquals(false, jalGaiImport.cfgGet("importCanConfigureTextfile"));
		} finally {
			System.clearProperty("wc.product.appliance");
		}
	}

	@Test
	void idsAndGroupsAreMovedToAnotherGroup() throws Exception {
		GroupsAndIds console = new GroupsAndIds("444", "boss");
		console.add(form("idname", "East", "Type", "Group"), list("1"));
		console.add(form("idname", "West", "Type", "Group"), list("1"));
		String east = groupUid(console, "East"), west = groupUid(console, "West");
		console.add(form("idname", "Night", "Type", "Group"), list(east));
		String night = groupUid(console, "Night");
		console.add(form("idname", "erin", "Type", "Id"), list(east));
		console.add(form("idname", "fred", "Type", "Id"), list(night));
		assertEquals("true", new JSONObject(console.move(list(west), list(night), list("erin"))).getString("success"));
		assertEquals("Enterprise - West", new JSONObject(console.getUserData(form("findid", "erin"))).getString("location"));
		assertEquals("Enterprise - West - Night", new JSONObject(console.getUserData(form("findid", "fred"))).getString("location"));
		assertEquals(Long.parseLong(west), unnamed.GaiStore.getInstance().getTree().findByUid(Long.parseLong(night)).getParentUid());
		assertTrue(gaiFiles().contains("erin|0|West|" + west + "|"));
	}

	@Test
	void refusesBuiltInAndDuplicateGroupNamesAndUnknownParents() throws Exception {
		GroupsAndIds console = new GroupsAndIds("444", "boss");
		console.add(form("idname", "Support", "Type", "Group"), list("1"));
		assertEquals("gai_006", new JSONObject(console.add(form("idname", "Support", "Type", "Group"), list("1"))).getString("error"));
		assertEquals("gai_005", new JSONObject(console.add(form("idname", "VIP", "Type", "Group"), list("1"))).getString("error"));
		assertEquals("gai_000", new JSONObject(console.add(form("idname", "carol", "Type", "Id"), list("999"))).getString("error"));
		assertEquals("gai_001", new JSONObject(console.add(form("idname", "", "Type", "Id"), list("1"))).getString("error"));
		assertFalse(gaiFiles().contains("carol|"));
	}

	@Test
	void anOperatorSeesTheIdsOfItsAllowedGroupsOnly() throws Exception {
		GroupsAndIds admin = new GroupsAndIds("444", "boss");
		admin.add(form("idname", "Finance", "Type", "Group"), list("1"));
		String finance = groupUid(admin, "Finance");
		admin.add(form("idname", "dave", "Type", "Id"), list(finance));
		new LogonAccounts("444").addAccessAccount(new JSONObject().put("acctname", "op").put("email", "op@example.com")
				.put("type", "op").put("groups", new JSONArray().put(Long.valueOf(finance))).toString());

		GroupsAndIds console = new GroupsAndIds("444", "op");
		JSONArray ids = new JSONObject(console.getUserListing(Long.valueOf(finance))).getJSONArray("ids");
		assertEquals("dave", ids.getJSONObject(0).getString("name"));
		assertFalse(new JSONObject(console.getUserListing(3L)).has("ids"));
		JSONArray groups = new JSONArray(console.getGroupListing());
		assertEquals(1, groups.length());
		assertEquals("Finance", groups.getJSONObject(0).getString("name"));
	}
}
