package wc.jetty.jal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.ClientCertificateManager;
import wc.utils.utilBase64;
import wc.utils.utilProductPaths;

/**
 * A client certificate and its key are imported through the console into the certificate store,
 * listed, read back from the store, offered to its user and domain, disabled and deleted; a second
 * one with the same subject is refused.
 */
class jalCertificatesTest {

	@TempDir
	static Path root;

	/** A fresh install: the certificate store's folder is made by the first import. */
	@BeforeAll
	static void install() throws Exception {
		utilProductPaths.reset(root.toString(), "cyblock");
		Files.createDirectories(Path.of(utilProductPaths.getDbDirectory()));
	}

	@Test
	void importedCertificateIsStoredListedReadBackAndRemoved() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name subject = new X500Name("CN=alice,O=Branch Office");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.TEN,
				new Date(), new Date(System.currentTimeMillis() + 86_400_000L), subject, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		String body = new JSONObject().put("name", "Alice at the bank")
				.put("domains", new JSONArray().put(utilBase64.base64EncodeUrl("bank.example")))
				.put("groups", new JSONArray()).put("users", new JSONArray().put("alice"))
				.put("cert", pem(cert)).put("privatekey", pem(new JcaPKCS8Generator(pair.getPrivate(), null).generate())).toString();
		jalCertificates console = new jalCertificates();

		JSONObject added = new JSONObject(console.addCertificate(utilBase64.base64EncodeUrl(body)));
		assertEquals("true", added.getString("success"), added.toString());
		long id = added.getLong("id");
		assertEquals("enabled", added.getString("status"));

		JSONArray listed = new JSONObject(console.getAllCertificates()).getJSONArray("certs");
		assertEquals(1, listed.length());
		assertEquals("Alice at the bank", listed.getJSONObject(0).getString("name"));
		JSONObject details = new JSONObject(console.getCertificateDetails(id));
		assertEquals("bank.example", details.getJSONArray("domains").getString(0));
		assertEquals(cert, ClientCertificateManager.getInstance().getX509Certificate(id));
		assertTrue(new JSONObject(console.getCertificateText(id)).getString("cert").contains("CN=alice"));
		// the proxy presents the certificate only to its domain and for its users, while it is enabled
		assertEquals(1, ClientCertificateManager.getInstance().getKeyManagers("alice", "bank.example").length);
		assertEquals(0, ClientCertificateManager.getInstance().getKeyManagers("bob", "bank.example").length);
		assertEquals(0, ClientCertificateManager.getInstance().getKeyManagers("alice", "shop.example").length);

		console.disableCertificate(id);
		assertEquals("disabled", new JSONObject(console.getAllCertificates()).getJSONArray("certs").getJSONObject(0).getString("status"));
		assertEquals(0, ClientCertificateManager.getInstance().getKeyManagers("alice", "bank.example").length);

		JSONObject again = new JSONObject(console.addCertificate(utilBase64.base64EncodeUrl(body)));
		assertTrue(again.getString("error").contains("Subject Distinguished Name Already Exists"), again.toString());

		assertEquals("true", new JSONObject(console.deleteCertificate(id)).getString("success"));
		assertEquals(0, new JSONObject(console.getAllCertificates()).getJSONArray("certs").length());
		assertTrue(new JSONObject(console.deleteCertificate(id)).has("error"));
	}

	private static String pem(Object value) throws Exception {
		StringWriter text = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
			writer.writeObject(value);
		}
		return text.toString();
	}
}
