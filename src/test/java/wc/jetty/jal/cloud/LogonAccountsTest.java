package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.BrowserAccountReader;
import unnamed.BrowserUserAccountManager;
import unnamed.CfsData;
import unnamed.DeviceAddress;
import unnamed.ProductInitializer;
import wc.cf.server.cfsCfgMaster;
import wc.utils.utilProductPaths;

/**
 * Console logon accounts of the installation: added, listed, changed and deleted through the
 * console's logon-accounts calls.
 */
class LogonAccountsTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void install() throws Exception {
		ProductInitializer.initialize();
		utilProductPaths.reset(root.toString(), "cf");
		Files.createDirectories(Path.of(utilProductPaths.getDbDirectory()));
		CfsData.cfsConfig = new cfsCfgMaster() {
		};
		System.setProperty("wc.logonaccounts.add.sendemail", "false");
		System.setProperty("wc.visualizer.disabled", "true");
	}

	private static List<String> logins(LogonAccounts console) {
		JSONArray accounts = new JSONObject(console.getAccountListing("admin")).getJSONArray("accounts");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < accounts.length(); i++) {
			names.add(accounts.getJSONObject(i).getString("login"));
		}
		return names;
	}

	@Test
	void logonsAreAddedListedChangedAndDeleted() {
		LogonAccounts console = new LogonAccounts("444");
		String home = root.resolve("reports/ann").toString();
		JSONObject added = new JSONObject(console.addAccessAccount(new JSONObject().put("acctname", "ann").put("email", "ann@example.com")
				.put("type", "op").put("homedir", home).put("groups", new JSONArray().put(3)).toString()));
		assertEquals("true", added.getString("success"));
		console.addAccessAccount(new JSONObject().put("acctname", "ben").put("email", "ben@example.com").put("type", "admin").toString());
		assertTrue(logins(console).containsAll(List.of("ann", "ben")));

		int id = "ann".hashCode();
		JSONObject ann = new JSONObject(console.getAccount(id));
		assertEquals("ann@example.com", ann.getString("email"));
		assertEquals(home, ann.getString("homedir"));
		assertEquals(0, ann.getInt("isadmin"));
		assertEquals(3L, ann.getJSONArray("groups").getJSONObject(0).getLong("uid"));

		JSONObject edited = new JSONObject(console.editAccessAccount(new JSONObject().put("loginid", id).put("email", "ann@example.org")
				.put("type", "admin").put("homedir", home).put("groups", new JSONArray().put(2)).toString()));
		assertEquals("true", edited.getString("success"));
		ann = new JSONObject(console.getAccount(id));
		assertEquals("ann@example.org", ann.getString("email"));
		assertEquals(1, ann.getInt("isadmin"));
		assertTrue(ann.getJSONArray("groups").toList().toString().contains("uid=2"));

		assertEquals("true", new JSONObject(console.deleteAccessAccount(id)).getString("success"));
		assertFalse(logins(console).contains("ann"));
		assertTrue(logins(console).contains("ben"));
		assertTrue(new JSONObject(console.getAccount(id)).has("message"));
	}

	@Test
	void anAddedLogonIsWrittenToTheAccountsFileAtOnceSoAPromptStopKeepsIt() throws Exception {
		assertEquals("true", new JSONObject(new LogonAccounts("444").addAccessAccount(new JSONObject().put("acctname", "gus")
				.put("email", "gus@example.com").put("type", "op").toString())).getString("success"));
		for (int i = 0; i < 50 && !saved("gus"); i++) {
			Thread.sleep(100);
		}
		assertTrue(saved("gus"));
	}

	/** Whether the accounts file, which the next start reads, holds the logon. */
	private static boolean saved(String login) {
		BrowserAccountReader file = new BrowserAccountReader(utilProductPaths.createDbPath(BrowserUserAccountManager.getAccountsFileName()));
		return file.parse() && file.getAccounts().stream().anyMatch(a -> a.usernameGet().equals(login));
	}

	@Test
	void refusesATakenNameOrAddressAndAnUnknownLogon() {
		LogonAccounts console = new LogonAccounts("444");
		console.addAccessAccount(new JSONObject().put("acctname", "cid").put("email", "cid@example.com").put("type", "op").toString());
		assertEquals("User name already exists", new JSONObject(console.addAccessAccount(new JSONObject().put("acctname", "cid")
				.put("email", "other@example.com").put("type", "op").toString())).getString("error"));
		assertEquals("Invalid E-Mail address", new JSONObject(console.addAccessAccount(new JSONObject().put("acctname", "dot")
				.put("email", "cid@example.com").put("type", "op").toString())).getString("error"));
		assertFalse(logins(console).contains("dot"));
		assertTrue(new JSONObject(console.editAccessAccount(new JSONObject().put("loginid", 42).put("email", "x@example.com")
				.put("type", "op").toString())).getString("error").contains("42"));
	}

	@Test
	void anAdminOfTheStandAlonesIdentStaysAnAdmin() {
		LogonAccounts console = new LogonAccounts(DeviceAddress.zeroSerial.getSerialNumber());
		console.addAccessAccount(new JSONObject().put("acctname", "eva").put("email", "eva@example.com").put("type", "admin").toString());
		assertEquals(1, new JSONObject(console.getAccount("eva".hashCode())).getInt("isadmin"));
	}

	@Test
	void remainingLogonsOfTheStandAloneComeFromItsLicenceAndAccounts() {
		LogonAccounts console = new LogonAccounts(DeviceAddress.zeroSerial.getSerialNumber());
		console.addAccessAccount(new JSONObject().put("acctname", "fay").put("email", "fay@example.com").put("type", "op").toString());
		JSONObject logons = new JSONObject(console.getRemainingLogons()).getJSONArray("accounts").getJSONObject(0);
		assertEquals(Integer.MAX_VALUE, logons.getInt("allowedlogons"));
		assertEquals(logins(console).size(), logons.getInt("usedlogons"));
	}
}
