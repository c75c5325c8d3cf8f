package unnamed;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.google.common.net.InetAddresses;

/**
 * The SSL contexts of an inspected connection: toward the browser, one that presents a
 * certificate for the site, issued by the installation's certificate authority with the
 * subject and validity of the site's own certificate, kept per host and protocol until cleared;
 * toward the site, a client context.
 */
public final class SslContextFactory {

	private static final SslContextFactory instance = new SslContextFactory();
	private static final char[] KEY_PASSWORD = "site".toCharArray();

	private final Map<String, SSLContext> contexts = new ConcurrentHashMap<>();

	public static SslContextFactory getInstance() {
		return instance;
	}

	public SSLContext createSslContext(String host, X509Certificate siteCertificate, Certificate[] siteChain, String protocol)
			throws NoSuchAlgorithmException, OperatorCreationException, IOException, CertificateException, NoSuchProviderException,
			KeyStoreException, UnrecoverableKeyException, KeyManagementException {
		String key = host + "|" + protocol;
		SSLContext cached = contexts.get(key);
		if (cached != null) {
			return cached;
		}
		CertificateAuthority authority = CertificateAuthority.getInstance();

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();

		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(authority.getCertificateAuthorityCertificate(),
				new BigInteger(64, new SecureRandom()), siteCertificate.getNotBefore(), siteCertificate.getNotAfter(),
				siteCertificate.getSubjectX500Principal(), pair.getPublic());
		int nameType = InetAddresses.isInetAddress(host) ? GeneralName.iPAddress : GeneralName.dNSName;
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(nameType, host)));
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(authority.getCertificateAuthorityPrivateKey())));

		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry(host, pair.getPrivate(), KEY_PASSWORD,
				new Certificate[] { certificate, authority.getCertificateAuthorityCertificate() });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, KEY_PASSWORD);

		SSLContext context = SSLContext.getInstance(protocol != null && protocol.startsWith("TLS") ? protocol : "TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		contexts.put(key, context);
		return context;
	}

	/** Drops the kept contexts, so the next connections get certificates made anew. */
	public void clear() {
		contexts.clear();
	}

	public SSLContext createSslContext(String username, String domain) throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, null);
		return context;
	}
}
