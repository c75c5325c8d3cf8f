package unnamed;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import wc.utils.utilProductPaths;

/**
 * The certificate authority of this installation: the key and self-signed certificate that sign
 * the instance certificates of its servers. They are kept in a PKCS12 store beside the database
 * files and made on first use.
 */
public final class CertificateAuthority {

    private static final String ALIAS = "ca";
    private static CertificateAuthority instance;

    private final X509Certificate certificate;
    private final PrivateKey privateKey;

    private CertificateAuthority(String path, char[] password) throws GeneralSecurityException, IOException, OperatorCreationException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (Files.exists(Paths.get(path))) {
            try (FileInputStream in = new FileInputStream(path)) {
                store.load(in, password);
            }
        } else {
            store.load(null, password);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=" + caName() + " Certificate Authority");
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()),
                    new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, pair.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            store.setKeyEntry(ALIAS, pair.getPrivate(), password, new Certificate[] { cert });
            try (FileOutputStream out = new FileOutputStream(path)) {
                store.store(out, password);
            }
        }
        this.certificate = (X509Certificate) store.getCertificate(ALIAS);
        this.privateKey = (PrivateKey) store.getKey(ALIAS, password);
    }

    private static String caName() {
        return System.getProperty("wc.ca.name", "Instance");
    }

    /** The installation's authority, read or made on the first call. */
    public static synchronized CertificateAuthority getInstance() {
        if (instance == null) {
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            CertificateSettings settings = new CertificateSettings();
            String path = System.getProperty("wc.ca.keystore.path", utilProductPaths.createDbPath("CertificateAuthority"));
            try {
                instance = new CertificateAuthority(path, settings.getJettyStorePassword());
            } catch (GeneralSecurityException | IOException | OperatorCreationException e) {
                throw new IllegalStateException("Certificate authority could not be read or made: " + path, e);
            }
        }
        return instance;
    }

    public X509Certificate getCertificateAuthorityCertificate() {
        return certificate;
    }

    public PrivateKey getCertificateAuthorityPrivateKey() {
        return privateKey;
    }
}
