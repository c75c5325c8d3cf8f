package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import wc.cf.server.cfsCfgMaster;
import wc.jetty.jal.cloud.LogonAccounts;
import wc.utils.ad.GroupMappingConfig;
import wc.utils.ad.adConfigurationData;
import wc.utils.ad.adManager;
import wc.utils.ad.jobQueueDataAd;
import wc.utils.utilProductPaths;

/**
 * Logon accounts made for the directory's groups: the directory import (an in-memory LDAP server on
 * loopback) queues the logon import, which records a logon for each group's directory account.
 */
class LogonImportTest {

	@TempDir
	static Path root;

	private static InMemoryDirectoryServer ldap;

	@BeforeAll
	static void install() throws Exception {
		ProductInitializer.initialize();
		utilProductPaths.reset(root.toString(), "cf");
		Files.createDirectories(Path.of(utilProductPaths.getDbDirectory()));
		CfsData.cfsConfig = new cfsCfgMaster() {
		};
		System.setProperty("wc.logonaccounts.add.sendemail", "false");
		System.setProperty("wc.visualizer.disabled", "true");

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		config.setSchema(null);
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: cn=Alice,dc=example,dc=com", "objectClass: user", "cn: Alice",
				"sAMAccountName: Alice", "displayName: Alice Archer", "department: Sales", "mail: alice@example.com");
		ldap.startListening();

		Files.createDirectories(Path.of(utilProductPaths.getGaiDirectory()));
		Files.copy(Path.of("install/wc/cf/gai/fields.cfg"), Path.of(utilProductPaths.createGaiPath("fields.cfg")));
		new GaiStartupOperation(cfsCfgMaster.instance).run();

		adConfigurationData data = new adConfigurationData();
		data.aliasSet("example");
		data.serverNameSet("127.0.0.1");
		data.portSet(ldap.getListenPort());
		data.authenticationMethodSet("simple");
		data.loginSet("cn=admin");
		data.passwordSet("secret");
		data.namingContextSet("dc=example,dc=com");
		data.createLogonsSet(true);
		data.groupingSet(adConfigurationData.GROUPING_DEPARTMENT);
		data.groupMappingSet(new GroupMappingConfig("department"));
		adManager.getInstance().configsGet().put("example", data);
	}

	@AfterAll
	static void stopDirectory() {
		ldap.shutDown(true);
	}

	private static JSONObject logon(LogonAccounts console, String name) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (new JSONObject(console.getAccountListing("admin")).getJSONArray("accounts").toList().toString().contains("login=" + name)) {
				return new JSONObject(console.getAccount(name.hashCode()));
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static List<Long> groups(JSONObject logon) {
		List<Long> uids = new ArrayList<>();
		logon.getJSONArray("groups").forEach(g -> uids.add(((JSONObject) g).getLong("uid")));
		Collections.sort(uids);
		return uids;
	}

	@Test
	void theDirectoryImportMakesALogonForEachGroupsAccount() throws Exception {
		// The directory import queues the logon import when a directory asks for logons.
		assertTrue(new jobQueueDataAd("admin").performJob());
		LogonAccounts console = new LogonAccounts(DeviceAddress.fourSerial.getSerialNumber());
		JSONObject alice = logon(console, "alice");
		assertNotNull(alice, "no logon made for the Sales group's account");
		long sales = GaiStore.getInstance().getTree().getUidFromName("Sales");
		assertEquals(List.of(sales), groups(alice));
		assertEquals("alice@example.com", alice.getString("email"));
		assertEquals("ad", alice.getString("authtype"));
		assertTrue(alice.getString("homedir").endsWith("reports/alice"));

		// Found again, the logon keeps the groups that it was given since.
		console.editAccessAccount(new JSONObject().put("loginid", "alice".hashCode()).put("email", "alice@example.com").put("type", "op")
				.put("authtype", "ad").put("homedir", alice.getString("homedir")).put("groups", new JSONArray().put(3)).toString());
		assertTrue(new LogonImportJob("admin", DeviceAddress.fourSerial, ServiceLocator.getAccountService(DeviceAddress.fourSerial),
				ServiceLocator.getAdConfigStore(DeviceAddress.fourSerial)).performJob());
		assertEquals(List.of(3L, sales), groups(new JSONObject(console.getAccount("alice".hashCode()))));
	}

	@Test
	void theDirectorySettingsAreReadBackWithTheirScheduleAndPassword() throws Exception {
		adManager manager = adManager.getInstance();
		adConfigurationData example = manager.configsGet().get("example");
		manager.schedTimeSet(3);
		manager.putConfiguration();
		// read again as the start reads them
		manager.schedTimeSet(-1);
		manager.configsGet().clear();
		manager.getConfiguration();
		try {
			assertEquals(3, manager.schedTimeGet());
			assertNotNull(manager.getAccountInfo("Alice"), "the directory refused the password read back");
		} finally {
			manager.configsGet().put("example", example);
		}
	}

	@Test
	void directorySettingsWithMarkupCharactersAreReadBack() {
		adManager manager = adManager.getInstance();
		adConfigurationData quoted = new adConfigurationData();
		quoted.aliasSet("R&D");
		quoted.passwordSet("secret");
		quoted.subgroupFilterSet("OU=A<B");
		quoted.useGroupsAdd("Say \"hi\"");
		manager.configsGet().put("R&D", quoted);
		String filter = manager.filterGet();
		manager.filterSet("(&(objectClass=user)(logonCount<=5))");
		try {
			manager.putConfiguration();
			manager.configsGet().remove("R&D");
			manager.getConfiguration();
			adConfigurationData read = manager.configsGet().get("R&D");
			assertNotNull(read, "the saved settings were not read back");
			assertEquals("OU=A<B", read.subgroupFilterGet());
			assertEquals(List.of("Say \"hi\""), read.useGroupsGet());
			assertEquals("(&(objectClass=user)(logonCount<=5))", manager.filterGet());
		} finally {
			manager.filterSet(filter);
			manager.configsGet().remove("R&D");
			manager.putConfiguration();
		}
	}
}
