package unnamed;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Makes a certificate signing request for the console's certificate: a new 2048-bit RSA key and
 * a SHA-256 signed PKCS#10 request for the subject, with the alternative DNS names.
 */
public final class CsrGenerator
{
	private static final CsrGenerator INSTANCE = new CsrGenerator();

	/** The request and its private key, both as PEM text. */
	public static final class CertificateRequestResult
	{
		private final String csrPem;
		private final String keyPem;

		private CertificateRequestResult(String csrPem, String keyPem)
		{
			this.csrPem = csrPem;
			this.keyPem = keyPem;
		}

		public String getCsrPem()
		{
			return csrPem;
		}

		public String getKeyPem()
		{
			return keyPem;
		}
	}

	private CsrGenerator()
	{
	}

	public static CsrGenerator getInstance()
	{
		return INSTANCE;
	}

	public CertificateRequestResult createCertificateRequest(X500Name subject, List<String> subjectAlternativeNames)
			throws NoSuchAlgorithmException, OperatorCreationException, NoSuchProviderException, IOException
	{
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME);
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();

		JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());
		if (!subjectAlternativeNames.isEmpty()) {
			GeneralName[] names = subjectAlternativeNames.stream()
					.map(name -> new GeneralName(GeneralName.dNSName, name))
					.toArray(GeneralName[]::new);
			ExtensionsGenerator extensions = new ExtensionsGenerator();
			extensions.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
			builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
		}
		PKCS10CertificationRequest request = builder.build(
				new JcaContentSignerBuilder("SHA256withRSA").setProvider(BouncyCastleProvider.PROVIDER_NAME).build(keyPair.getPrivate()));
		return new CertificateRequestResult(pem(request), pem(keyPair.getPrivate()));
	}

	private static String pem(Object value) throws IOException
	{
		StringWriter text = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
			writer.writeObject(value);
		}
		return text.toString();
	}
}
