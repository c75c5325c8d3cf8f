package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import wc.utils.ad.adConfigurationData;

/**
 * Users and groups imported from an LDAP directory (an in-memory server on loopback) into the
 * directory tree, as the directory import job does it.
 */
class LdapImportTest {

	private static InMemoryDirectoryServer ldap;

	@BeforeAll
	static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		config.setSchema(null);
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: cn=Alice,dc=example,dc=com", "objectClass: user", "cn: Alice",
				"sAMAccountName: alice", "displayName: Alice Archer", "department: Sales", "mail: alice@example.com");
		ldap.add("dn: cn=Bob,dc=example,dc=com", "objectClass: user", "cn: Bob",
				"sAMAccountName: bob", "displayName: Bob Baker", "department: Support");
		ldap.add("dn: cn=Carl,dc=example,dc=com", "objectClass: user", "cn: Carl", "sAMAccountName: carl");
		ldap.add("dn: cn=Printer,dc=example,dc=com", "objectClass: user", "objectClass: computer", "cn: Printer",
				"sAMAccountName: printer$", "department: Sales");
		ldap.startListening();

		GroupTree tree = GaiStore.getInstance().getTree();
		for (String[] g : new String[][] { { "Enterprise", "1", "0" }, { "Ungrouped IDs", "2", "1" }, { "VIP", "3", "1" } }) {
			GaiRecord r = new GaiRecord();
			r.putField("name", g[0]);
			r.putField("uid", g[1]);
			r.putField("parentUid", g[2]);
			GaiStore.addToTree(tree, r);
		}
	}

	@AfterAll
	static void stopDirectory() {
		ldap.shutDown(true);
	}

	private static adConfigurationData config(String password) {
		adConfigurationData data = new adConfigurationData();
		data.aliasSet("example" + password);
		data.serverNameSet("127.0.0.1");
		data.portSet(ldap.getListenPort());
		data.authenticationMethodSet("simple");
		data.loginSet("cn=admin");
		data.passwordSet(password);
		data.namingContextSet("dc=example,dc=com");
		data.groupingSet(adConfigurationData.GROUPING_DEPARTMENT);
		return data;
	}

	@Test
	void importsUsersIntoTheirDepartmentGroups() throws Exception {
		ImportJob job = new ImportJob(DeviceAddress.fourSerial);
		Map<String, Boolean> servers = AdDirectoryLookup.checkUsersExist(List.of(config("secret")), job);

		assertEquals(Map.of("127.0.0.1", Boolean.TRUE), servers);
		assertEquals(3, job.getImportedCount());
		assertTrue(job.isUserImported("alice"));
		assertTrue(job.isUserImported("bob"));
		assertFalse(job.isUserImported("printer$"));

		List<GaiRecord> underRoot = job.getImportGroups().get(GroupTree.getRootUid());
		List<String> groups = underRoot.stream().map(r -> r.getField("name")).sorted().collect(Collectors.toList());
		assertEquals(List.of("Sales", "Support"), groups);
		String salesUid = underRoot.stream().filter(r -> "Sales".equals(r.getField("name"))).findFirst().get().getField("uid");
		GaiRecord alice = job.getImportGroups().get(Long.valueOf(salesUid)).stream()
				.filter(r -> "alice".equals(r.getField("name"))).findFirst().get();
		assertEquals("Alice Archer", alice.getField("fullname"));
		assertEquals("alice@example.com", alice.getField("emailAddress"));
		// An id without a department goes to Ungrouped IDs.
		assertTrue(job.getImportGroups().get(GaiDirectInterfaceWrapper.getUngroupedUid()).stream()
				.anyMatch(r -> "carl".equals(r.getField("name"))));
	}

	@Test
	void aRejectedLoginImportsNothing() throws Exception {
		ImportJob job = new ImportJob(DeviceAddress.fourSerial);
		Map<String, Boolean> servers = AdDirectoryLookup.checkUsersExist(List.of(config("wrong")), job);

		assertEquals(Map.of("127.0.0.1", Boolean.FALSE), servers);
		assertEquals(0, job.getImportedCount());
	}

	@Test
	void aParentGroupKeepsItsPathWhenItsSubgroupIsReadFirst() throws Exception {
		// the subgroup's entry comes first in the search results' map
		ldap.add("dn: cn=Staff,dc=example,dc=com", "objectClass: group", "cn: Staff", "name: Staff");
		ldap.add("dn: cn=Nurses,dc=example,dc=com", "objectClass: group", "cn: Nurses", "name: Nurses",
				"memberOf: cn=Staff,dc=example,dc=com");
		assertEquals(Map.of("Staff", "Staff", "Nurses", "Staff\\Nurses"), AdDirectoryLookup.getGroupMapping(config("secret")));
	}
}
