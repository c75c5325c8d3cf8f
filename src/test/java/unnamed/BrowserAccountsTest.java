package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.browser.accounts.browserUserAccountData;
import wc.utils.utilProductPaths;

/**
 * Console logon accounts: recorded and listed through the installation's account store, written
 * to the accounts XML file by the save job and read back from it.
 */
class BrowserAccountsTest {

	@TempDir
	static Path root;

	private static LocalAccountsAdapter store;

	@BeforeAll
	static void install() throws Exception {
		utilProductPaths.reset(root.toString(), "cf");
		Files.createDirectories(Path.of(utilProductPaths.getDbDirectory()));
		store = new LocalAccountsAdapter();
	}

	private static LoginAccount account(String name, String email, String password, String type) {
		LoginAccount a = new LoginAccount();
		a.setFirstName(name);
		a.setLastName(name.toUpperCase() + " Full");
		a.setEmail(email);
		a.setPassword(password);
		a.setAccountType(type);
		a.setCustomerName("NO AD");
		a.setCompanyName("/home/" + name);
		a.setActive(true);
		return a;
	}

	@Test
	void logonsAreRecordedAndListed() {
		store.save(account("ann", "ann@example.com", "s3cret", LoginAccount.ROLE_CLOUD_ADMIN));
		store.save(account("ben", "ben@example.com", "pa55", LoginAccount.ROLE_CLOUD_OPERATOR));

		List<String> names = store.listAll().stream().map(LoginAccount::getFirstName).sorted().collect(Collectors.toList());
		assertTrue(names.containsAll(List.of("ann", "ben")));
		LoginAccount ann = store.getById("ann".hashCode());
		assertEquals("ann@example.com", ann.getEmail());
		assertTrue(ann.isAdmin());
		assertFalse(store.getById("ben".hashCode()).isAdmin());

		assertTrue(store.authenticate("ann", "s3cret").isPresent());
		assertFalse(store.authenticate("ann", "wrong").isPresent());
		assertFalse(store.authenticate("nobody", "s3cret").isPresent());
	}

	@Test
	void accountsAreWrittenToAndReadFromTheirXmlFile() {
		store.save(account("cat", "cat@example.com", "m1aow", LoginAccount.ROLE_CLOUD_OPERATOR));
		LoginAccount dan = account("dan", "dan@example.com", "w00f", LoginAccount.ROLE_CLOUD_OPERATOR);
		dan.setLastName("Dan \"Danny\" O'Neil & Sons <IT>");
		store.save(dan);
		assertTrue(new BrowserAccountXmlWriteJob().performJob());

		String file = utilProductPaths.createDbPath(BrowserUserAccountManager.getAccountsFileName());
		BrowserAccountReader reader = new BrowserAccountReader(file);
		assertTrue(reader.parse());
		browserUserAccountData cat = reader.getAccounts().stream().filter(a -> a.usernameGet().equals("cat")).findFirst().orElse(null);
		assertNotNull(cat);
		assertEquals("CAT Full", cat.fullnameGet());
		assertEquals("cat@example.com", cat.emailAddressGet());
		assertEquals("/home/cat", cat.homeDirGet());
		assertEquals("m1aow", new String(CipherKey.getInstance().decrypt(cat.passwordGet()), StandardCharsets.ISO_8859_1));
		assertFalse(cat.isAdmin());
		// An account without allowed groups is given the root group when it is read.
		assertTrue(cat.allowedGaiGet().groupUidsGet().contains(1L));
		assertEquals("Dan \"Danny\" O'Neil & Sons <IT>",
				reader.getAccounts().stream().filter(a -> a.usernameGet().equals("dan")).findFirst().orElseThrow().fullnameGet());
	}

	@Test
	void aSaveThatCannotWriteTheAccountsFileFails() throws Exception {
		Path file = Path.of(utilProductPaths.createDbPath(BrowserUserAccountManager.getAccountsFileName()));
		Files.deleteIfExists(file);
		Files.createDirectory(file);
		try {
			BrowserAccountXmlWriteJob job = new BrowserAccountXmlWriteJob();
			assertFalse(job.performJob());
			assertEquals("false", job.getResultStatus());
		} finally {
			Files.delete(file);
		}
	}
}
