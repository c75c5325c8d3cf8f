package wc.jetty.jal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import wc.utils.ad.adConfigurationData;
import wc.utils.ad.adManager;

/**
 * The console's view of a directory account: its attributes read from the configured directory (an
 * in-memory LDAP server on loopback).
 */
class jalAccessAccountsTest {

	private static InMemoryDirectoryServer ldap;

	@BeforeAll
	static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		config.setSchema(null);
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: cn=Alice,dc=example,dc=com", "objectClass: user", "cn: Alice", "sAMAccountName: alice",
				"displayName: Alice Archer", "department: Sales", "mail: alice@example.com");
		ldap.startListening();

		adConfigurationData data = new adConfigurationData();
		data.aliasSet("example");
		data.serverNameSet("127.0.0.1");
		data.portSet(ldap.getListenPort());
		data.authenticationMethodSet("simple");
		data.loginSet("cn=admin");
		data.passwordSet("secret");
		data.namingContextSet("dc=example,dc=com");
		adManager.getInstance().configsGet().put("example", data);
	}

	@AfterAll
	static void stopDirectory() {
		ldap.shutDown(true);
	}

	@Test
	void showsTheAttributesOfADirectoryAccount() {
		JSONObject answer = new JSONObject(new jalAccessAccounts().getAccountInfoFromAd("alice"));
		assertTrue(answer.getBoolean("success"), answer.toString());
		JSONObject attributes = answer.getJSONArray("response").getJSONObject(0);
		assertEquals(List.of("alice@example.com"), attributes.getJSONArray("mail").toList());
		assertEquals(List.of("Alice Archer"), attributes.getJSONArray("displayName").toList());
		assertEquals(List.of("Sales"), attributes.getJSONArray("department").toList());
	}

	@Test
	void anUnknownAccountIsAnError() {
		JSONObject answer = new JSONObject(new jalAccessAccounts().getAccountInfoFromAd("nobody"));
		assertFalse(answer.has("success"));
		assertEquals("Unable to get data for nobody", answer.getString("error"));
	}
}
