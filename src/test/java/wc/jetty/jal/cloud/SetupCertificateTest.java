package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.cf.server.cfs;
import wc.utils.utilBase64;
import wc.utils.utilProductPaths;

/**
 * The console makes a certificate signing request with a new key; the certificate that a CA signs
 * for it is installed with that key into the instance key store and listed from there.
 */
class SetupCertificateTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void install() throws Exception {
		utilProductPaths.reset(root.toString(), "cyblock");
		cfs.installPath = root.toString();
		Files.createDirectories(root.resolve("wc/service"));
		Files.createDirectories(root.resolve("wc/cyblock/db"));
		Files.copy(Paths.get("install/wc/service/additional.params"), root.resolve("wc/service/additional.params"));
	}

	@Test
	void requestIsSignedThenInstalledAndListed() throws Exception {
		Setup console = new Setup("444");
		JSONObject made = new JSONObject(console.generateCertificateSigningRequest(new JSONObject().put("domainname", "proxy.example")
				.put("orgname", "Branch Office").put("orgunit", new JSONArray().put("IT")).put("san", new JSONArray().put("filter.example")).toString()));
		assertTrue(made.getBoolean("success"), made.toString());
		PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(utilBase64.base64DecodeUrl(made.getString("csr")))).readObject();
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
		String subject = csr.getSubject().toString();
		assertTrue(subject.contains("CN=proxy.example") && subject.contains("O=Branch Office") && subject.contains("OU=IT"), subject);
		Extensions requested = Extensions.getInstance(csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
		assertEquals(new GeneralName(GeneralName.dNSName, "filter.example"), GeneralNames.fromExtensions(requested, Extension.subjectAlternativeName).getNames()[0]);

		// a CA signs the request
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair ca = generator.generateKeyPair();
		X509CertificateHolder signed = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(7), new Date(),
				new Date(System.currentTimeMillis() + 86_400_000L), csr.getSubject(), csr.getSubjectPublicKeyInfo())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate()));
		StringWriter upload = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(upload)) {
			writer.writeObject(signed);
		}
		String key = utilBase64.base64DecodeUrl(made.getString("key"));

		JSONObject installed = new JSONObject(console.setSslInterfaceCertificate(new JSONObject()
				.put("cert", utilBase64.base64EncodeUrl(upload + key)).toString()));
		assertTrue(installed.optBoolean("success"), installed.toString());
		assertTrue(Files.readString(root.resolve("wc/service/additional.params")).contains("wc.jetty.certcheck=false"));
		JSONObject listed = new JSONObject(console.getInterfaceSslCertificates());
		assertTrue(listed.getJSONArray("certs").getJSONObject(0).getString("header").startsWith("proxy.example, "), listed.toString());

		JSONObject noKey = new JSONObject(console.setSslInterfaceCertificate(new JSONObject().put("cert", utilBase64.base64EncodeUrl(upload.toString())).toString()));
		assertEquals("No keys found", noKey.getString("error"));
	}

	@Test
	void aKeyStoreThatCannotBeWrittenIsNoSuccess() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X509CertificateHolder cert = new X509v3CertificateBuilder(new X500Name("CN=proxy.example"), BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 86_400_000L), new X500Name("CN=proxy.example"),
				SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
		StringWriter upload = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(upload)) {
			writer.writeObject(cert);
			writer.writeObject(pair.getPrivate());
		}
		System.setProperty("wc.instance.keystore.path", root.resolve("no such folder/InstanceKeyStore").toString());
		try {
			JSONObject installed = new JSONObject(new Setup("444").setSslInterfaceCertificate(new JSONObject()
					.put("cert", utilBase64.base64EncodeUrl(upload.toString())).toString()));
			assertFalse(installed.optBoolean("success"), installed.toString());
		} finally {
			System.clearProperty("wc.instance.keystore.path");
		}
	}
}
