package wc.utils.gai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import unnamed.DeviceAddress;
import unnamed.GaiRecord;
import unnamed.GaiStore;
import unnamed.GroupTree;
import unnamed.IdEntryValidator;
import unnamed.ImportJob;

/**
 * Users and groups imported from a delimited text file, or an appliance's page of one, into the directory tree.
 */
class TextfileImportTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void builtInGroups() {
		GroupTree tree = GaiStore.getInstance().getTree();
		for (String[] g : new String[][] { { "Enterprise", "1", "0" }, { "Ungrouped IDs", "2", "1" }, { "VIP", "3", "1" } }) {
			GaiRecord r = new GaiRecord();
			r.putField("name", g[0]);
			r.putField("uid", g[1]);
			r.putField("parentUid", g[2]);
			GaiStore.addToTree(tree, r);
		}
	}

	@Test
	void importsEachLineUnderItsGroup() throws Exception {
		Path file = dir.resolve("users.txt");
		Files.writeString(file, "\uFEFFcarol|Carol Cole|Finance\n"
				+ "# a comment\n"
				+ "\n"
				+ "dave|Dave Dunn|Finance\n"
				+ "carol|Carol Again|Finance\n");
		gaiImportTextfileData data = new gaiImportTextfileData();
		data.importFile = file.toString();
		ImportJob job = new ImportJob(DeviceAddress.fourSerial);

		gaiImportTextfileData.ImportStats stats = data.importTextfile(job, new IdEntryValidator());

		assertEquals(5, stats.totalLines);
		assertEquals(2, stats.skippedCount);
		assertEquals(1, stats.rejectedCount);
		assertTrue(job.isUserImported("carol"));
		assertTrue(job.isUserImported("dave"));
		assertTrue(data.lastImportedTime > 0);

		List<GaiRecord> underRoot = job.getImportGroups().get(GroupTree.getRootUid());
		assertEquals(List.of("Finance"), underRoot.stream().map(r -> r.getField("name")).collect(Collectors.toList()));
		long finance = Long.parseLong(underRoot.get(0).getField("uid"));
		List<String> users = job.getImportGroups().get(finance).stream()
				.map(r -> r.getField("name") + "=" + r.getField("fullname")).sorted().collect(Collectors.toList());
		assertEquals(List.of("carol=Carol Cole", "dave=Dave Dunn"), users);
	}

	@Test
	void aLineWhoseIdFailsValidationIsNotCountedAsImported() throws Exception {
		Path file = dir.resolve("badid.txt");
		Files.writeString(file, "bad\u0007id|Bad Id|Finance\n");
		gaiImportTextfileData data = new gaiImportTextfileData();
		data.importFile = file.toString();
		ImportJob job = new ImportJob(DeviceAddress.fourSerial);

		gaiImportTextfileData.ImportStats stats = data.importTextfile(job, new IdEntryValidator());

		assertEquals(1, stats.countDataLines());
		assertEquals(0, stats.countImported());
	}

	/** The appliance's page (HTTPS, its delimiter in the query) is read like a file. */
	@Test
	void anApplianceIsAskedForItsPageAndItsLinesImported() throws Exception {
		// the appliance's own certificate, for its address
		Path store = dir.resolve("appliance.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "appliance", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance(store.toFile(), "changeit".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext serverTls = SSLContext.getInstance("TLS");
		serverTls.init(keyManagers.getKeyManagers(), null, null);
		// this machine trusts the appliance's certificate
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("appliance", keys.getCertificate("appliance"));
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		SSLContext clientTls = SSLContext.getInstance("TLS");
		clientTls.init(null, trustManagers.getTrustManagers(), null);

		List<String> queries = new CopyOnWriteArrayList<>();
		HttpsServer appliance = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		appliance.setHttpsConfigurator(new HttpsConfigurator(serverTls));
		appliance.createContext("/systemstatus/gai.php", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			byte[] page = "erin|Erin Eads|erin@example.test|Sales\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		appliance.start();
		SSLContext before = SSLContext.getDefault();
		SSLContext.setDefault(clientTls);
		try {
			gaiImportApplianceData data = new gaiImportApplianceData();
			data.importFileSet("127.0.0.1:" + appliance.getAddress().getPort());
			ImportJob job = new ImportJob(DeviceAddress.fourSerial);

			data.importTextfile(job, new IdEntryValidator());

			assertEquals(List.of("delimiter=%7C"), queries);
			assertTrue(job.isUserImported("erin"));
		} finally {
			SSLContext.setDefault(before);
			appliance.stop(0);
		}
	}

	@Test
	void aMissingFileIsReported() {
		gaiImportTextfileData data = new gaiImportTextfileData();
		data.importFile = dir.resolve("none.txt").toString();
		assertThrows(FileNotFoundException.class, () -> data.importTextfile(new ImportJob(DeviceAddress.fourSerial), new IdEntryValidator()));
		assertEquals(-1, data.lastImportedTime);
	}
}
