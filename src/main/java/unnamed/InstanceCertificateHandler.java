/*
 * Creates, loads and saves PKCS12 keystores for the instance's TLS identity, and validates
 * certificates against the instance CA held by the CertificateAuthority singleton. New key entries
 * get a fresh RSA key pair and a leaf certificate issued by that CA, with the host name and local
 * addresses as alternative names. getKeyManagers loads the store from the configured path, or
 * builds and writes a new one, then hands it to a KeyManagerFactory. Trust checks all go through
 * one shared ChainTrustManager, which accepts only chains that lead to the CA certificate. One
 * ReentrantLock per handler serialises the keystore loads and the load-or-build step, and every
 * password and alias comes from the handler's CertificateSettings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Builds new keystores to store the instance certificate
 *
 */
public final class InstanceCertificateHandler implements KeyEntry, TrustEntry {
    private static final String LOGGER_NAME = "InstanceCertificateHandler";
    /**
     * The keystores, key generation, signing and certificate parsing all name this provider, so it
     * must be registered under "BC". If it is not, those calls fail with NoSuchProviderException.
     */
    public static final String PROVIDER_NAME = "BC";
    /**
     * The serial is a random non-negative BigInteger in the range 0 to 2^128 - 1.
     */
    private static final int CERT_SERIAL_BITS = 128;
    /**
     * The product is computed in int arithmetic: 86400 * 1000 = 86,400,000, which fits well within
     * the int range.
     */
    private static final long ONE_DAY_MILLIS = 86400 * 1000;
    /**
     * The leading 1000L keeps the product in long arithmetic. In int, the result of
     * 946,080,000,000 would overflow.
     */
    private static final long THIRTY_YEARS_MILLIS = 1000L * 60 * 60 * 24 * 365 * 30;
    private static final String KEY_ALGORITHM = "RSA";
    /**
     * Every newly generated key pair uses this size, both in generateKeyStore and for a fresh
     * syslog certificate.
     */
    private static final int RSA_KEY_BITS = 8192; // Number of bits for RSA key
    public static final String KEYSTORE_TYPE = "PKCS12";

    /**
     * Validation result for a certificate validation
     */
    public static class ValidationResult {
        /**
         * A new result starts invalid with an empty message. It stays that way unless markValid or
         * setMessage is called.
         */
        private boolean valid = false;
        private String message = "";

        public boolean isValid() {
            return valid;
        }

        public void markValid() {
            this.valid = true;
        }

        public void markInvalid() {
            this.valid = false;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    // This trust manager validates server chains against the instance CA only
    private static final class ChainTrustManager implements X509TrustManager {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns a new one-element array holding the CA certificate on each call.
            // checkServerTrusted builds its trust anchors from this array, so the CA singleton
            // must be able to supply its certificate.
            return new X509Certificate[]{CertificateAuthority.getInstance().getCertificateAuthorityCertificate()};
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
            // Client chains are accepted without any check.
            return; // No user client authentication
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            // The array order is kept, so certs[0] must be the end-entity certificate and each
            // later entry its issuer. An empty array cannot form a path to the anchor.
            List<X509Certificate> certList = Arrays.asList(certs);
            try {
                // A CertificateException thrown while building the path is not caught here. It
                // propagates as-is, which the method's throws clause allows.
                CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(certList);
                Set<TrustAnchor> anchors = new HashSet<>();
                for (X509Certificate cert : getAcceptedIssuers()) {
                    anchors.add(new TrustAnchor(cert, null));
                }
                PKIXParameters params = new PKIXParameters(anchors);
                // With revocation checking on, PKIX would need CRL or OCSP data that is not
                // supplied here, and validation would fail. Turning it off leaves signature,
                // validity-date and chain checks.
                params.setRevocationEnabled(false);
                params.setSigProvider(PROVIDER_NAME);
                // Any validator or setup failure is wrapped as a CertificateException.
                // validateCertificate turns that exception's message into a ValidationResult
                // message.
                CertPathValidator.getInstance("PKIX").validate(certPath, params);
            } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | CertPathValidatorException e) {
                throw new CertificateException("Unable to Validate Certificate Path: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The manager has no fields, so every handler can share this one instance.
     */
    private static final ChainTrustManager INSTANCE_TRUST_MANAGER = new ChainTrustManager();

    /**
     * validateCertificate checks through this field. getTrustManager returns the static instance
     * directly and does not read it.
     */
    private X509TrustManager trustManager = INSTANCE_TRUST_MANAGER;

    /**
     * The lock belongs to one handler. Two handlers that work on the same store file do not share
     * it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final CertificateSettings settings = new CertificateSettings();
    private final String hostName;

    public InstanceCertificateHandler() {
        // The configured host name becomes the certificate CN and the first DNS alternative name.
        this(CfsData.cfsConfig.getHostName());
    }

    public InstanceCertificateHandler(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public TrustManager getTrustManager() {
        return INSTANCE_TRUST_MANAGER;
    }

    @Override
    public TrustManager[] getTrustManagers() {
        return new TrustManager[]{getTrustManager()};
    }

    /**
     * Creates a new trust store containing the CA certificate and key
     * @return the keystore, or null if it could not be built
     */
    @Override
    public KeyStore createTrustStore() {
        String methodName = "buildInstanceTrustStore";

        KeyStore keyStore;
        try {
            // The store exists only in memory; load(null, ...) starts it empty. The CA certificate
            // goes in twice: once as a trusted entry under the CA name, and once as the
            // one-element chain of a key entry that holds the CA private key. On failure this
            // returns null instead of throwing, so callers must check for null.
            keyStore = KeyStore.getInstance(KEYSTORE_TYPE, PROVIDER_NAME);
            keyStore.load(null, settings.getJettyStorePassword());
            keyStore.setCertificateEntry(settings.getCaCertName(), CertificateAuthority.getInstance().getCertificateAuthorityCertificate());
            keyStore.setKeyEntry(settings.getJettyCertKeyAlias(), CertificateAuthority.getInstance().getCertificateAuthorityPrivateKey(), settings.getJettyStorePassword(),
                    new Certificate[]{CertificateAuthority.getInstance().getCertificateAuthorityCertificate()});
        } catch (KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException | IOException | CertificateException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(LOGGER_NAME, methodName,
                        String.format("ERROR: Building instance trust store. %s", e));
                AppLogger.getLogger().logException(LOGGER_NAME, methodName, e);
            }
            keyStore = null;
        }
        return keyStore;
    }

    @Override
    public Optional<KeyStore> loadInstanceKeyStore() {
        String methodName = "loadInstanceKeystore";
        Lock lock = this.lock;
        try {
            lock.lock();
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE, PROVIDER_NAME);
            // The result is empty when the file is missing or lacks the key alias. It is also
            // empty when loading throws, for example on a wrong password or a damaged file, and
            // that error is logged. The finally block releases the lock on the early return as
            // well.
            if (Files.exists(Paths.get(settings.getJettyStorePath()))) {
                try (FileInputStream instream = new FileInputStream(settings.getJettyStorePath())) {
                    keyStore.load(instream, settings.getJettyStorePassword());

                        // Only accept the store if it holds the instance key entry
                        if (keyStore.containsAlias(settings.getJettyCertKeyAlias())) {
                            return Optional.of(keyStore);
                        }
                }
            }
        } catch (KeyStoreException | NoSuchProviderException | IOException | NoSuchAlgorithmException | CertificateException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(LOGGER_NAME, methodName,
                        String.format("ERROR: While loading instance keystore %s. %s",
                                settings.getJettyStorePath(), e));
                AppLogger.getLogger().logException(LOGGER_NAME, methodName, e);
            }
        } finally {
            lock.unlock();
        }
        return Optional.empty();
    }

    public Optional<KeyStore> loadSyslogKeyStore(int index) {
        String methodName = "loadSyslogKeystore";
        Lock lock = this.lock;
        try {
            // Up to three files are tried, in this order, in the directory of the configured store
            // path. For /dir/store and index 2, that is /dir/SyslogKeyStore.2, then
            // /dir/SyslogKeyStore, then /dir/InstanceKeyStore. The last name is fixed and need not
            // be the configured store file.
            List<Path> keyStores = List.of(Paths.get(settings.getJettyStorePath()).resolveSibling("SyslogKeyStore."+index),
                    Paths.get(settings.getJettyStorePath()).resolveSibling("SyslogKeyStore"),
                    Paths.get(settings.getJettyStorePath()).resolveSibling("InstanceKeyStore")); // Use the instance key store as a last resort
            lock.lock();
            // One KeyStore object is reused, and each load replaces its contents, so the first
            // file that holds the key alias wins. An exception while loading any candidate ends
            // the search and returns empty, and the later candidates are not tried.
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE, PROVIDER_NAME);
            for (Path keyStorePath : keyStores) {
                if (Files.exists(keyStorePath)) {
                    try (FileInputStream instream = new FileInputStream(keyStorePath.toString())) {
                        keyStore.load(instream, settings.getJettyStorePassword());
                        if (keyStore.containsAlias(settings.getJettyCertKeyAlias())) {
                            if (AppLogger.getLogger().isDebugEnabled()) {
                                AppLogger.getLogger().debug(LOGGER_NAME, methodName,
                                        String.format("Using cert from keystore (%s)", keyStorePath));
                            }
                            return Optional.of(keyStore);
                        }
                    }
                }
            }
        } catch (KeyStoreException | NoSuchProviderException | IOException | NoSuchAlgorithmException | CertificateException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(LOGGER_NAME, methodName,
                        String.format("ERROR: While loading instance keystore %s. %s",
                                settings.getJettyStorePath(), e));
                AppLogger.getLogger().logException(LOGGER_NAME, methodName, e);
            }
        } finally {
            lock.unlock();
        }
        return Optional.empty();
    }

    public KeyStore buildDefaultKeyStore() throws KeyStoreException {
        // Overwrites the file at the configured store path with a newly generated store.
        return generateKeyStore(settings.getJettyStorePath());
    }

    /**
     * This always generates a new key pair and overwrites storePath. A write failure throws, so
     * a returned store is on disk.
     */
    public KeyStore generateKeyStore(String storePath) throws KeyStoreException {
        // The new store holds two entries: the CA certificate as a trusted entry under the CA
        // name, and the new private key under the key alias with the chain [leaf, CA]. Each
        // checked failure, including a failed write, is logged and rethrown as a KeyStoreException
        // that keeps the cause.
        String methodName = "buildInstanceKeyStore";
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(KEYSTORE_TYPE, PROVIDER_NAME);
            keyStore.load(null, settings.getJettyStorePassword());
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM, PROVIDER_NAME);
            keyPairGenerator.initialize(RSA_KEY_BITS);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            X509Certificate cert = createInstanceCertificate(keyPair);
            keyStore.setCertificateEntry(settings.getCaCertName(), CertificateAuthority.getInstance().getCertificateAuthorityCertificate());
            keyStore.setKeyEntry(settings.getJettyCertKeyAlias(), keyPair.getPrivate(), settings.getJettyStorePassword(),
                    new Certificate[]{cert, CertificateAuthority.getInstance().getCertificateAuthorityCertificate()});
            writeKeyStore(storePath, keyStore);
        } catch (CertificateException | KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException | IOException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(LOGGER_NAME, methodName,
                        String.format("ERROR: Unable to build interface instance keystore. %s", e));
                AppLogger.getLogger().logException(LOGGER_NAME, methodName, e);
            }
            throw new KeyStoreException(String.format("ERROR: Unable to build interface instance keystore. %s", e), e);
        }
        return keyStore;
    }

    /**
     * Stores the given certificate chain and key in the instance keystore file
     * @param certificates the certificate chain of the key entry
     * @param privateKey the private key of the entry
     */
    @Override
    public void saveKeyEntry(Collection<Certificate> certificates, PrivateKey privateKey) throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException {
        // Builds a new store that holds only this key entry, with no separate CA trusted entry,
        // and overwrites the configured store file with it. The chain follows the collection's
        // iteration order. KeyStore.getCertificate returns the first element of the chain, and
        // isInstanceCertificateVerified checks that element against the CA.
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE, PROVIDER_NAME);
        keyStore.load(null, settings.getJettyStorePassword());
        keyStore.setKeyEntry(settings.getJettyCertKeyAlias(), privateKey, settings.getJettyStorePassword(), certificates.toArray(new Certificate[certificates.size()]));
        writeKeyStore(settings.getJettyStorePath(), keyStore);
    }

    public static class CertificateChainKey {
        private final List<X509Certificate> certificates;
        private final PrivateKey privateKey;

        /**
         * Keeps the given list reference as it is.
         */
        public CertificateChainKey(List<X509Certificate> certificates, PrivateKey privateKey) {
            this.certificates = certificates;
            this.privateKey = privateKey;
        }

        public List<X509Certificate> getCertificates() {
            return certificates;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }
    }

    /**
     * If a cert is present in one of the syslog key stores, this will extract it (including the CA) and pass it along;
     * otherwise a new certificate is created
     * @return certificates and key
     */
    public CertificateChainKey buildSyslogCertificate(int index) {
        String methodName = "buildSyslogInstanceCertificate";
        // The property defaults to "true", and any value other than "true" (in any case) sends the
        // call straight to a fresh certificate.
        if (Boolean.parseBoolean(System.getProperty("wc.syslog.ssl.use_interface_cert", "true"))) {
            try {
                Optional<KeyStore> keyStoreOpt = loadSyslogKeyStore(index);
                if (keyStoreOpt.isPresent()) {
                    List<X509Certificate> certs = new ArrayList<>();
                    // The chain is read under the alias from the certificate provider's keystore
                    // settings for DeviceAddress.fourSerial, while the private key below is read
                    // under this handler's own alias.
                    String domain = ServiceLocator.getCertificateProvider(DeviceAddress.fourSerial).getKeystoreManager().getSettings().getJettyCertKeyAlias();
                    for (Certificate c : Arrays.asList(keyStoreOpt.get().getCertificateChain(domain))) {
                        // Non-X.509 entries are dropped from the returned chain.
                        if (c instanceof X509Certificate) {
                            X509Certificate x509Cert = (X509Certificate) c;
                            // The first CN of the subject is read for the debug message, but the
                            // lookup runs even when debug logging is off.
                            RDN cn = new JcaX509CertificateHolder(x509Cert).getSubject().getRDNs(BCStyle.CN)[0];
                            if (AppLogger.getLogger().isDebugEnabled()) {
                                AppLogger.getLogger().debug(LOGGER_NAME, methodName,
                                        String.format("Syslog cert: %s, %s", IETFUtils.valueToString(cn.getFirst().getValue()),
                                                x509Cert.getNotAfter()));
                            }
                            certs.add(x509Cert);
                        }
                    }
                    // The key password is the same as the store password.
                    PrivateKey privateKey = (PrivateKey) keyStoreOpt.get().getKey(settings.getJettyCertKeyAlias(), settings.getJettyStorePassword());
                    return new CertificateChainKey(certs, privateKey);
                }

            } catch (CertificateEncodingException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
                if (AppLogger.getLogger().isErrorEnabled()) {
                    AppLogger.getLogger().error(LOGGER_NAME, methodName,
                            String.format("ERROR: Unable to load instance cert. %s", e));
                    AppLogger.getLogger().logException(LOGGER_NAME, methodName, e);
                }
            }
        }

        // Else just create a new certificate
        KeyPairGenerator keyPairGenerator;
        try {
            // If no syslog store was found, or reading it failed, a new pair and leaf are
            // generated here. They are not saved to disk, and the chain is [leaf, CA]. The method
            // returns null only if the algorithm or the provider is unavailable.
            keyPairGenerator = KeyPairGenerator.getInstance("RSA", PROVIDER_NAME);
            keyPairGenerator.initialize(RSA_KEY_BITS);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            X509Certificate cert = createInstanceCertificate(keyPair);
            return new CertificateChainKey(List.of(cert, CertificateAuthority.getInstance().getCertificateAuthorityCertificate()), keyPair.getPrivate());
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(LOGGER_NAME, methodName,
                        String.format("ERROR: Creating new syslog instance certificate. %s", e));
                AppLogger.getLogger().logException(LOGGER_NAME, methodName, e);
            }
        }
        return null;
    }

    // Builds a certificate using the given key pair
    private X509Certificate createInstanceCertificate(KeyPair keyPair) {
        // Returns null after logging if building or parsing the certificate fails. The issuer is
        // the CA subject and the serial is random. Validity runs from now minus 86,400,000 ms up
        // to the CA's own notAfter, so the leaf does not outlive its CA.
        String methodName = "buildInstanceCertificate";
        X509Certificate cert = null;
        try { // Construct the new certificate
            // A single signer built on the CA private key signs both the request and the
            // certificate. The request only supplies the subject name, taken through
            // csr.getSubject().
            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA512withRSA").setProvider(PROVIDER_NAME)
                    .build(CertificateAuthority.getInstance().getCertificateAuthorityPrivateKey());
            // Both key identifiers below are computed by hashing the encoded public key info with
            // SHA-512.
            X509ExtensionUtils extensionUtils = new X509ExtensionUtils(new Sha512DigestCalculator());
            PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(buildSubjectName(),
                    keyPair.getPublic()).build(contentSigner);
            SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
            SubjectPublicKeyInfo caPublicKeyInfo = SubjectPublicKeyInfo.getInstance(CertificateAuthority.getInstance().getCertificateAuthorityCertificate()
                    .getPublicKey().getEncoded());

            List<String> localIpsList = NetworkUtils.getAllLocalAddresses();
            BigInteger serial = new BigInteger(CERT_SERIAL_BITS, new SecureRandom());
            List<GeneralName> altNames = new ArrayList<>();
            // The alternative names are added in this order: the handler host name, the machine
            // host name when it is not null, "localhost", the loopback address, then each local
            // address. Duplicates are not removed.
            altNames.add(new GeneralName(GeneralName.dNSName, hostName));
            String localhost = NetworkUtils.getHostName();
            if (localhost != null) {
                altNames.add(new GeneralName(GeneralName.dNSName, localhost));
            }
            altNames.add(new GeneralName(GeneralName.dNSName, "localhost"));
            altNames.add(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
            localIpsList.stream().forEach(ip -> altNames.add(new GeneralName(GeneralName.iPAddress, ip)));
            GeneralNames subjectAlternativeNames = new GeneralNames(altNames.toArray(new GeneralName[0]));
            // The not-before time is set one day back, so a peer whose clock is up to a day behind
            // still accepts the certificate.
            X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(
                    new X500Name(CertificateAuthority.getInstance().getCertificateAuthorityCertificate().getSubjectDN().toString()), serial,
                    new Date(System.currentTimeMillis() - ONE_DAY_MILLIS), CertificateAuthority.getInstance().getCertificateAuthorityCertificate().getNotAfter(),
                    csr.getSubject(), keyInfo);
            certBuilder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(keyInfo));
            certBuilder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(caPublicKeyInfo));
            // The leaf is marked as not being a CA. Every extension added here is non-critical.
            certBuilder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
            certBuilder.addExtension(Extension.subjectAlternativeName, false, subjectAlternativeNames);
            // Add the Policy Identifiers to add some information to the certificate
            DERIA5String cpsUrl = new DERIA5String("http://www.examplecorp.example/");
            // The policy extension holds one policy, whose single qualifier carries a CPS URI
            // string.
            ASN1ObjectIdentifier id_qt_cps = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.2.1");
            DERSequence policyQualifier1 = new DERSequence(new ASN1Encodable[] { id_qt_cps, cpsUrl });
            DERSequence policyQualifiers = new DERSequence(policyQualifier1);
            ASN1ObjectIdentifier policyIdentifier = new ASN1ObjectIdentifier("1.3.6.1.4.1.23223.1.1.5");
            DERSequence policyInformation = new DERSequence(new ASN1Encodable[] { policyIdentifier, policyQualifiers });
            DERSequence certificatePolicies = new DERSequence(policyInformation);
            certBuilder.addExtension(Extension.certificatePolicies, false, certificatePolicies);
            // The BouncyCastle structure is encoded and parsed again through CertificateFactory to
            // get a JCA X509Certificate.
            org.bouncycastle.asn1.x509.Certificate certStructure = certBuilder.build(contentSigner).toASN1Structure();
            cert = (X509Certificate) CertificateFactory.getInstance("X.509", PROVIDER_NAME)
                    .generateCertificate(new ByteArrayInputStream(certStructure.getEncoded()));
        } catch (IOException | OperatorCreationException | CertificateException | NoSuchProviderException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(LOGGER_NAME, methodName,
                        String.format("ERROR: Creating new instance certificate. %s", e));
                AppLogger.getLogger().logException(LOGGER_NAME, methodName, e);
            }
        }

        if (AppLogger.getLogger().isDebugEnabled()) {
            AppLogger.getLogger().error(LOGGER_NAME, methodName,
                    String.format("ServerCert:\n %s", cert));
        }
        return cert;
    }

    // Builds the subject name of the instance certificate
    private X500Name buildSubjectName() {
        // The CN comes from hostName, and every other attribute is fixed. The RDNs appear in the
        // name in the order they are added.
        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        nameBuilder.addRDN(BCStyle.CN, hostName);
        nameBuilder.addRDN(BCStyle.OU, "Example Corp Product Identification");
        nameBuilder.addRDN(BCStyle.OU, "For Authorized Use Only");
        nameBuilder.addRDN(BCStyle.OU, "(c) 2019");
        nameBuilder.addRDN(BCStyle.C, "US");
        nameBuilder.addRDN(BCStyle.O, "Example Corp, Inc.");
        nameBuilder.addRDN(BCStyle.L, "Anytown");
        nameBuilder.addRDN(BCStyle.ST, "Example State");
        nameBuilder.addRDN(BCStyle.E, "admin@examplecorp.example");
        return nameBuilder.build();
    }

    @Override
    public KeyManager[] getKeyManagers() {
        List<KeyManager> keyManagers = new ArrayList<>();
        Lock lock = this.lock;
        try {
            // The lock is held across both the load and the build, so two callers on the same
            // handler cannot both generate and write a store. Because the lock is reentrant,
            // loadInstanceKeyStore can acquire it again inside.
            lock.lock();
            // Use the stored instance keystore, or build a new one
            KeyStore keyStore;
            // A missing or unreadable store leads to a new key pair and an overwritten store file.
            Optional<KeyStore> keyStoreOpt = loadInstanceKeyStore();
            if (keyStoreOpt.isPresent()) {
                keyStore = keyStoreOpt.get();
            } else {
                keyStore = buildDefaultKeyStore();
            }
            // The key password must match the store password, because both the entry and the
            // factory use getJettyStorePassword. On failure, an empty array is returned instead of
            // an exception.
            KeyManagerFactory keyManager = KeyManagerFactory.getInstance("SunX509");
            keyManager.init(keyStore, settings.getJettyStorePassword());
            keyManagers.addAll(Arrays.asList(keyManager.getKeyManagers()));
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(LOGGER_NAME, "getKeyMaterialForIdentification",
                        String.format("ERROR: Making key material for instance. %s", e));
                AppLogger.getLogger().logException(LOGGER_NAME, "getKeyMaterialForIdentification", e);
            }
        } finally {
            lock.unlock();
        }
        return keyManagers.toArray(new KeyManager[keyManagers.size()]);
    }

    /**
     * Assuming the provided certificate orders the issuers correctly and all issuers are known, this will
     * validate the certificate against the available sources
     *
     * @param certificate the certificate to validate
     * @return returns a validation result, with the appropriate validation error, or valid message
     */
    public ValidationResult validateCertificate(Certificate certificate) {
        // Only X.509 certificates can be validated
        if (certificate instanceof X509Certificate) {
            // Any other certificate type gives an invalid result with an explanatory message.
            return validateCertificate((X509Certificate) certificate);
        }

        ValidationResult result = new ValidationResult();
        result.setMessage("Certificate must be an X.509 Certificate");
        return result;
    }

    /**
     * Assuming the provided certificate orders the issuers correctly and all issuers are known, this will
     * validate the certificate against the available sources
     *
     * @param certificate the certificate to validate
     * @return returns a validation result, with the appropriate validation error, or valid message
     */
    public ValidationResult validateCertificate(X509Certificate certificate) {
        // The certificate is validated as a one-element path, so it must be issued directly by the
        // CA; no intermediates are supplied. A leaf from createInstanceCertificate validates and
        // is marked valid. A certificate from another issuer stays invalid and carries the
        // validator's message. The "RSA" auth type is not read by ChainTrustManager.
        ValidationResult result = new ValidationResult();
        try {
            trustManager.checkServerTrusted(new X509Certificate[]{certificate}, "RSA");
            result.markValid();
        } catch (CertificateException e) {
            result.message = e.getMessage();
        }
        return result;
    }

    // Helper to write the keystore to an output file
    private void writeKeyStore(String keystorePath, KeyStore keyStore) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Creates or truncates the file at keystorePath before storing.
        try (FileOutputStream out = new FileOutputStream(keystorePath)) {
            keyStore.store(out, settings.getJettyStorePassword());
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(LOGGER_NAME, "writeInstanceKeystoreToHttps",
                        String.format("ERROR: Unable to write keystore to %s. %s", keystorePath, e));
            }
            // The original exception is logged and then rethrown unchanged, so callers see the
            // same type.
            throw e;
        }
    }

    public boolean isInstanceCertificateVerified() {
        String methodName = "isInstanceCertificateVerfied";
        try {
            Optional<KeyStore> keyStoreOpt = loadInstanceKeyStore();
            if (!keyStoreOpt.isPresent()) {
                return false; // Need the key store to verify the certificate
            }
            // Only the signature of the key entry's first certificate is checked against the CA
            // public key. Validity dates and the rest of the chain are not examined. A missing
            // store or any caught error gives false.
            PublicKey caPublicKey = CertificateAuthority.getInstance().getCertificateAuthorityCertificate().getPublicKey();
            ContentVerifierProvider verifierProvider = new JcaContentVerifierProviderBuilder()
                    .setProvider(PROVIDER_NAME).build(caPublicKey);
            return new JcaX509CertificateHolder((X509Certificate) keyStoreOpt.get().getCertificate(settings.getJettyCertKeyAlias()))
                    .isSignatureValid(verifierProvider);
        } catch (KeyStoreException | OperatorCreationException | CertException | CertificateException e) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(LOGGER_NAME, methodName,
                        String.format("ERROR: Checking certificate validity. %s", e));
                AppLogger.getLogger().logException(LOGGER_NAME, methodName, e);
            }
        }
        return false;
    }

    public CertificateSettings getSettings() {
        return settings;
    }
}
