package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.BlockResponses;
import unnamed.CbsConfig;
import unnamed.CrudFacade;
import unnamed.DeviceAddress;
import unnamed.GaiRecord;
import unnamed.GaiStore;
import unnamed.GroupTree;
import unnamed.LoadUrlListJob;
import unnamed.PolicyManager;
import unnamed.StartupLogging;
import wc.jetty.jal.jalTimeframeFilter;
import wc.utils.jobqueue.jobQueue;
import wc.utils.list.listhackInterface;
import wc.utils.policy.PolicyAction;
import wc.utils.utilProductPaths;
import wc.utils.war.warFileHandler;

/**
 * Block policies made and changed in the console, and the proxy's decision for a user's request:
 * the url's category from the loaded list, the policy of the user or the user's group, the time
 * frame of each category, and the policy's own allowed and blocked urls.
 */
class FilteringTest {

	@TempDir
	static Path root;

	private static void write(warFileHandler war, String entry, String text) throws Exception {
		try (OutputStream out = war.openOutputStream(entry)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void add(GroupTree tree, String name, String uid, String parentUid) {
		GaiRecord r = new GaiRecord();
		r.putField("name", name);
		r.putField("uid", uid);
		r.putField("parentUid", parentUid);
		r.putField("fullname", name);
		r.putField("databaseId", "-1");
		if ("0".equals(uid)) {
			r.putField("emailAddress", name);
		}
		CrudFacade.addItem(tree, r, new CrudFacade.OperationProgress());
	}

	@BeforeAll
	static void startTheListAndTheDirectory() throws Exception {
		utilProductPaths.reset(root.toString(), "cyblock");
		StartupLogging.init();
		Files.createDirectories(Path.of(utilProductPaths.getDbDirectory()));
		Path data = Files.createDirectories(Path.of(utilProductPaths.createPluginPath("data")));
		warFileHandler war = new warFileHandler(data.resolve("data.war").toString());
		// a list of five days ago: young enough to load without an age warning
		String day = LocalDate.now().minusDays(5).format(DateTimeFormatter.BASIC_ISO_DATE);
		write(war, "/Lists/" + day + "/rules.data", "*.games.example\u000219\nshop.*\u000240\nnews.example.org\u000212\nchat.example\u00027\n");
		write(war, "/Lists/" + day + "/categories.csv", "Games,19,2,0,false,false,false,true,true\n"
				+ "Shopping,40,1,0,false,false,false,true,true\nNews,12,1,0,false,false,false,true,true\n"
				+ "Chat,7,1,0,false,false,false,true,true\n");
		war.close();
		assertTrue(listhackInterface.getInstance().startup());

		GroupTree tree = GaiStore.getInstance().getTree();
		add(tree, "Enterprise", "1", "0");
		add(tree, "Ungrouped IDs", "2", "1");
		add(tree, "Sales", "10", "1");
		add(tree, "ann", "0", "10");
		add(tree, "bob", "0", "2");
	}

	private static long blockTimeframe(String name, long everyHour) {
		long[][] week = new long[7][];
		for (int day = 0; day < 7; day++) {
			week[day] = new long[] { everyHour, everyHour };
		}
		HashMap<String, String> names = new HashMap<>();
		names.put("name", name);
		return new JSONObject(jalTimeframeFilter.setBlockTimeframeConfiguration(names, week, "admin")).getLong("uid");
	}

	private static JSONObject category(int id, Object timeframe) {
		return new JSONObject().put("id", "" + id).put("filterid", "" + timeframe);
	}

	/** What the proxy's request filter does for a request: look up the category, then decide. */
	private static PolicyAction decide(String user, String url) {
		int category = listhackInterface.getInstance().getCategoryUid(url, DeviceAddress.fourSerial);
		return new BlockResponses().evaluateBlock(DeviceAddress.fourSerial, user, url, category).getDecision();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	@Test
	void aGroupPolicyBlocksItsCategoriesInTheirTimeFramesAndItsUrlsAndAChangeReachesItsUsers() throws Exception {
		long always = blockTimeframe("Always", 0x1FFFFFEL);
		long never = blockTimeframe("Never", 0L);
		Filtering console = new Filtering(DeviceAddress.fourSerial.getSerialNumber());
		JSONObject policy = new JSONObject().put("name", "Sales").put("id", 0).put("groups", new JSONArray().put("10"))
				.put("categories", new JSONArray().put(category(19, always)).put(category(40, never)).put(category(7, "")))
				.put("allowedurls", new JSONArray().put("play.games.example"))
				.put("blockedurls", new JSONArray().put("news.example.org/sports"));
		JSONObject added = new JSONObject(console.addBlockPolicy(policy.toString()));
		assertTrue(added.getBoolean("success"), added.toString());
		assertTrue(console.getAllPoliciesByType("BLOCK").contains("\"Sales\""));

		await(() -> decide("ann", "http://www.games.example/play") == PolicyAction.BLOCK);
		assertEquals(PolicyAction.ALLOW, decide("ann", "shop.example.net/cart"), "outside the category's time frame");
		assertEquals(PolicyAction.BLOCK, decide("ann", "chat.example/room"), "no time frame: blocked at all hours");
		assertEquals(PolicyAction.ALLOW, decide("ann", "play.games.example/chess"), "an allowed url wins over its category");
		assertEquals(PolicyAction.BLOCK, decide("ann", "news.example.org/sports/today"));
		assertEquals(PolicyAction.ALLOW, decide("ann", "news.example.org/weather"));
		assertEquals(PolicyAction.ALLOW, decide("bob", "www.games.example/play"), "not in the group: the default policy");

		policy.put("id", added.getInt("id")).put("users", new JSONArray().put("bob"))
				.put("categories", new JSONArray().put(category(19, always)).put(category(40, always)));
		JSONObject updated = new JSONObject(console.updateBlockPolicy(policy.toString()));
		assertTrue(updated.getBoolean("success"), updated.toString());
		// a queued job writes the policy into its users' directory entries, which the view reads too
		await(() -> decide("bob", "www.games.example/play") == PolicyAction.BLOCK);
		JSONObject stored = new JSONObject(console.getBlockPolicyDataById(updated.getInt("id")));
		assertEquals("Sales", stored.getString("name"));
		assertEquals("bob", stored.getJSONArray("users").getJSONObject(0).getString("name"), stored.toString());

		assertEquals(PolicyAction.BLOCK, decide("ann", "shop.example.net/cart"));
		assertEquals(PolicyAction.ALLOW, decide("bob", "play.games.example/chess"));

		// read again from the policies file, as after an array's file transfer
		PolicyManager.getInstance().resetToDefaults();
		assertEquals(PolicyAction.BLOCK, decide("bob", "www.games.example/play"));
		assertEquals(PolicyAction.ALLOW, decide("bob", "play.games.example/chess"));
		assertEquals(PolicyAction.BLOCK, decide("ann", "news.example.org/sports/today"));

		// a restart: the policy is no longer in memory, and the start's list job reads it back
		PolicyManager.getInstance().removePolicy("BLOCK", "Sales");
		assertEquals(PolicyAction.ALLOW, decide("bob", "www.games.example/play"));
		LoadUrlListJob start = new LoadUrlListJob();
		start.setConfig(new CbsConfig(root.toString(), "cbs.cfg"));
		jobQueue.getInstance().enqueue(start, true);
		await(start::isFrozen);
		assertTrue(start.isSuccess());
		assertEquals(PolicyAction.BLOCK, decide("bob", "www.games.example/play"));
		assertEquals(PolicyAction.ALLOW, decide("bob", "play.games.example/chess"));
	}

	@Test
	void deletingAPolicyGivesItsUsersTheDefaultPolicyBackWhateverCaseTheyWereGivenIn() throws Exception {
		add(GaiStore.getInstance().getTree(), "carl", "0", "2");
		Filtering console = new Filtering(DeviceAddress.fourSerial.getSerialNumber());
		JSONObject policy = new JSONObject().put("name", "Chat").put("id", 0).put("users", new JSONArray().put("Carl"))
				.put("categories", new JSONArray().put(category(7, ""))).put("allowedurls", new JSONArray()).put("blockedurls", new JSONArray());
		JSONObject added = new JSONObject(console.addBlockPolicy(policy.toString()));
		assertTrue(added.getBoolean("success"), added.toString());
		await(() -> decide("carl", "chat.example/room") == PolicyAction.BLOCK);

		assertTrue(new JSONObject(console.removePolicy("BLOCK", added.getInt("id"))).getBoolean("success"));
		// a queued job writes the default policy back into the users' directory entries
		await(() -> "Default".equals(GaiStore.getInstance().getTree().findNode("carl").toFullGaiProperties().getField("filterUid")));
		assertEquals(PolicyAction.ALLOW, decide("carl", "chat.example/room"));
	}
}
