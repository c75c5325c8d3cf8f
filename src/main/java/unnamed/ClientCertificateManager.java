/*
 * Keeps client certificates with their private keys and builds JSSE key managers from them for a
 * given user and domain. Each certificate and key is stored as a PKCS12 keystore entry inside one
 * war file. Its metadata (ident, subject DN, expiry, status, users, groups, domains) is held in
 * certificatesById and mirrored to an XML file. load() runs once, opening the war file and filling
 * the map from the XML, and each public method calls it first while loaded is false. Changes
 * update the map first, then queueXmlWrite rewrites the whole XML from the map on a background
 * thread. Every war file access takes warLock first, and getKeyManagers reads keystores through a
 * short-lived cache.
 */
package unnamed;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

import wc.utils.cert.ClientCertificateData;
import wc.utils.logging.logging;
import wc.utils.utilBase64;
import wc.utils.utilProductPaths;
import wc.utils.war.warFileHandler;

/**
 * Singleton for client certificates. Metadata lives in an XML file. Each certificate's PKCS12
 * keystore is an entry in a war file. Both sit in the product "https" directory. Public methods
 * call load() on first use.
 */
public final class ClientCertificateManager {
    /**
     * Password for both each PKCS12 store and its single key entry: addCertificate sets both to
     * it, and the cache loader, getKeyStore and getKeyManagers all open stores with it, so
     * keystores written under an earlier value would no longer load if it changed.
     */
    public final static String keyStorePassword = "PLACEHOLDER_KEYSTORE_PASSWORD";
    private static final String CLIENT_MANAGER_NAME = "ClientCertificateManager";
    private static final String HTTPS_DIR = "https";
    private static final String CLIENT_CERTS_WAR_NAME = "clientcerts.war";
    private static final String CLIENT_CERTS_XML_NAME = "clientcerts.xml";
    /**
     * keyStoreCache holds at most 100 keystores, and because both write and access expiry are set,
     * an entry lives at most 5 seconds after it was loaded.
     */
    private static final int MAX_CACHE_SIZE = 100;
    private static final int CACHE_EXPIRE_SECONDS = 5;
    private static final ClientCertificateManager INSTANCE;

    static {
        // The BC provider must be registered before any KeyStore.getInstance("PKCS12", "BC") call,
        // which otherwise throws NoSuchProviderException; doing it here, ahead of creating
        // INSTANCE, guarantees that order.
        Security.addProvider(new BouncyCastleProvider());
        INSTANCE = new ClientCertificateManager();
    }

    public static ClientCertificateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Ident to metadata for every known certificate and the only in-memory copy; buildXmlContent
     * reads it for each XML rewrite, and it is a concurrent map because writer threads iterate it
     * while callers change it.
     */
    private Map<Long, ClientCertificateData> certificatesById = new ConcurrentHashMap<>();
    /**
     * Serializes the writer threads started by queueXmlWrite so two rewrites of the XML file never
     * interleave.
     */
    private final Object xmlWriteLock = new Object();
    /**
     * Both files resolve under the product db path in the https directory, e.g. https, the
     * separator, then clientcerts.war.
     */
    private String warPath = utilProductPaths.createDbPath(HTTPS_DIR + utilProductPaths.getFileSeparator() + CLIENT_CERTS_WAR_NAME);
    private String xmlPath = utilProductPaths.createDbPath(HTTPS_DIR + utilProductPaths.getFileSeparator() + CLIENT_CERTS_XML_NAME);
    /**
     * Volatile so the unsynchronized loaded checks in the public methods see the value set at the
     * end of the synchronized load().
     */
    private volatile boolean loaded = false;
    /**
     * Null until load() opens it; removeCertificate replaces it with a new handler when it
     * rebuilds the war file.
     */
    private warFileHandler warFile = null;
    /**
     * Acquired before every read or write through warFile and released in a finally block.
     */
    private TrackingSemaphore warLock = new TrackingSemaphore();
    /**
     * Values are Optional because a Guava CacheLoader may not return null; a missing entry or a
     * read error is cached as absent and so is retried no sooner than its expiry. Hits depend on
     * ClientCertificateData's equals and hashCode, since the object itself is the key.
     */
    private final LoadingCache<ClientCertificateData, Optional<KeyStore>> keyStoreCache = CacheBuilder.newBuilder()
            .maximumSize(MAX_CACHE_SIZE)
            .expireAfterWrite(CACHE_EXPIRE_SECONDS, TimeUnit.SECONDS)
            .expireAfterAccess(CACHE_EXPIRE_SECONDS, TimeUnit.SECONDS)
            .build(new CacheLoader<ClientCertificateData, Optional<KeyStore>>() {
                @Override
                public Optional<KeyStore> load(ClientCertificateData cert) {

                    Optional<KeyStore> res = Optional.absent();
                    try {
                        warLock.acquire();

                        // Reads the entry named by the certificate's warPathGet; no such entry
                        // leaves the result absent.
                        if (warFile.fileExists(cert.warPathGet())) {
                            InputStream inputStream = warFile.openInputStream(cert.warPathGet());
                            KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
                            ks.load(inputStream, keyStorePassword.toCharArray());
                            inputStream.close();
                            res = Optional.of(ks);
                        }
                    } catch (IOException | CertificateException | InterruptedException | KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException e) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(CLIENT_MANAGER_NAME, "certificateCache::load", "Error while loading certificate from warFile");
                            logging.getInstance().perrStackTrace(CLIENT_MANAGER_NAME, "certificateCache::load", e);
                        }
                    } finally {
                        warLock.release();
                    }
                    return res;
                }
            });

    private ClientCertificateManager() {
    }

    public synchronized void load() {
        // Checked again under the method's lock so two threads that both passed an unsynchronized
        // check load only once; loaded is set last, so it becomes true only after the map is
        // filled.
        if (loaded == false) {
            try {
                // the https folder of a fresh install is made here
                new File(warPath).getParentFile().mkdirs();
                // If opening the war file fails, the error is logged and loading continues with
                // the XML metadata, with warFile still null.
                warFile = new warFileHandler(warPath);

            } catch (IOException ex) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CLIENT_MANAGER_NAME, "load", "Error while loading warFile");
                    logging.getInstance().perrStackTrace(CLIENT_MANAGER_NAME, "load", ex);
                }
            }

            // A fresh install has no XML yet; an empty root element lets the parser below run and
            // yield zero certificates.
            if (FileUtil.fileExists(xmlPath) == false)
                writeDefaultXmlFile();

            ClientCertificateXmlParser reader = new ClientCertificateXmlParser(xmlPath);
            reader.parse();
            // Entries sharing an ident overwrite earlier ones, so the last one read wins.
            for (ClientCertificateData cert : reader.getCertificates()) {
                certificatesById.put(cert.identGet(),cert);
            }
            loaded = true;
        }
    }

    private void writeDefaultXmlFile() {
        try {
            File file = new File(xmlPath);
            FileOutputStream fos = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(fos);
            // Uses the same root element name as buildXmlContent, so the parser sees one structure
            // whichever method wrote the file.
            pw.println("<ClientCertificataes></ClientCertificataes>");
            // Closing flushes the PrintWriter; if the file cannot be created only a log entry is
            // made and load() goes on to parse xmlPath.
            pw.close();

        } catch (FileNotFoundException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CLIENT_MANAGER_NAME, "buildDefaultXmlFile", "Error while building default xml file");
                logging.getInstance().perrStackTrace(CLIENT_MANAGER_NAME, "buildDefaultXmlFile", e);
            }
        }
    }

    /**
     * Add a new certificate to the certifcate store
     *
     * @param pemCertificate  The certificate in PEM format
     * @param pemPrivateKey   The private key as PEM data
     * @param password        The password if the PEM data is encrypted
     * @param groups          The groups associated with the certificate
     * @param users           the users associated with the certificate
     * @param domains         the domains associated with the certificate
     * @param friendlyName    A friendly name for the certificate
     * @param status          the initial status of the certificate
     * @return the stored certificate data, or null if it could not be added
     * @throws CertificateException
     * @throws IOException
     * @throws OperatorCreationException
     * @throws PKCSException
     */
    public ClientCertificateData importCertificate(String
                                                           pemCertificate,
                                                   String pemPrivateKey,
                                                   String password,
                                                   List<Long> groups,
                                                   List<String> users,
                                                   List<String> domains,
                                                   String friendlyName,
                                                   ClientCertificateData.Status status
    ) throws CertificateException, IOException, OperatorCreationException, PKCSException {
        final String methodName = "addCertificate";

        if (loaded == false) {
            load();
        }

        try {

            CertificateFactory fact = CertificateFactory.getInstance("X.509");

            // The X.509 factory reads the PEM text from bytes in the platform default charset.
            Certificate cer = fact.generateCertificate(new ByteArrayInputStream(pemCertificate.getBytes()));
            PrivateKey privateKey = null;

            // Only the first PEM object in the key text is read: an unencrypted PKCS#8 key
            // (PrivateKeyInfo) is converted directly, an encrypted PKCS#8 key is decrypted with
            // password, and any other object type is rejected with IllegalArgumentException, which
            // is not caught here.
            PEMParser keyReader = new PEMParser(new StringReader(pemPrivateKey));
            Object obj = keyReader.readObject();
            if (obj instanceof PrivateKeyInfo) {
                JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
                privateKey = converter.getPrivateKey((PrivateKeyInfo) obj);

            } else if (obj instanceof PKCS8EncryptedPrivateKeyInfo) {
                PKCS8EncryptedPrivateKeyInfo encryptedInfo = (PKCS8EncryptedPrivateKeyInfo) obj;
                JceOpenSSLPKCS8DecryptorProviderBuilder builder = new JceOpenSSLPKCS8DecryptorProviderBuilder();
                builder.setProvider("BC");

                // password is used only on this branch; a wrong password makes
                // decryptPrivateKeyInfo throw PKCSException to the caller.
                privateKey = BouncyCastleProvider.getPrivateKey(encryptedInfo.decryptPrivateKeyInfo(builder.build(password.toCharArray())));
            } else {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CLIENT_MANAGER_NAME, methodName, "Unknown private key object!!!! " + obj.getClass().getName());
                }
                throw new IllegalArgumentException("Unknown private key object: " + obj.getClass().getName());
            }

            // A certificate that is not X.509 falls through to return null. The subject DN string
            // and the notAfter date become the stored subject and expiration, and addCertificate
            // refuses a DN already stored.
            if (cer instanceof X509Certificate) {
                if (pemPrivateKey != null) {
                    X509Certificate x509Cert = (X509Certificate) cer;
                    return addCertificate(x509Cert, privateKey, x509Cert.getSubjectDN().toString(), x509Cert.getNotAfter(), groups, users, domains, friendlyName, status);
                }
            }

        } catch (CertificateException e) {
            // The exception is rethrown only when perrReady() is true; otherwise it is swallowed
            // and the caller gets null. The IOException branch below behaves the same.
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CLIENT_MANAGER_NAME, methodName, "Error while building a certificate from a string");
                logging.getInstance().perrStackTrace(CLIENT_MANAGER_NAME, methodName, e);
                throw e;
            }
            return null;
        } catch (IOException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CLIENT_MANAGER_NAME, methodName, "Error while building a certificate from a string");
                logging.getInstance().perrStackTrace(CLIENT_MANAGER_NAME, methodName, e);
                throw e;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the largest ident in the map plus one, or 1 for an empty map; e.g. idents 3 and 7
     * give 8. Gaps are not filled, but if 8 is later removed the next call returns 8 again.
     */
    private long nextId() {
        long id = 0;
        for (ClientCertificateData cert : certificatesById.values()) {
            id = Math.max(id, cert.identGet());
        }
        return ++id;
    }

    public ClientCertificateData addCertificate(X509Certificate certificate, PrivateKey key, String subjectDN, Date expirationDate, List<Long> groups, List<String> users, List<String> domains, String friendlyName, ClientCertificateData.Status status) {
        final String methodName = "addCertificate";
        if (loaded == false)
            load();
        // The duplicate check runs before warLock is taken and compares the exact DN string, so
        // two certificates for the same subject with different keys are refused.
        for (ClientCertificateData cert : certificatesById.values()) {
            if (cert.subjectDNGet().equals(subjectDN)) {
                throw new IllegalArgumentException("Certificate with that Subject Distinguished Name Already Exists");
            }
        }
        try {
            warLock.acquire();

            KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
            // load(null, ...) creates an empty store in memory. The one-element chain goes under
            // alias ClientCertificate, which getX509Certificate reads back, and the key entry gets
            // the store password, which getKeyManagers relies on when it initializes its factory.
            ks.load(null, keyStorePassword.toCharArray());
            Certificate[] certChain = new Certificate[1];
            certChain[0] = certificate;

            ks.setKeyEntry("ClientCertificate", key, keyStorePassword.toCharArray(), certChain);

            // The entry name is derived from the subject DN, so the duplicate-DN rule above also
            // keeps entry names distinct.
            String path = "/keystores/" + utilBase64.base64EncodeUrl(subjectDN);
            OutputStream output = warFile.openOutputStream(path);
            ks.store(output, keyStorePassword.toCharArray());
            output.close();

            ClientCertificateData cert = new ClientCertificateData();
            cert.warPathSet(path);
            cert.addDomains(domains);
            cert.addGroups(groups);
            cert.addUsers(users);
            cert.friendlyNameSet(friendlyName);
            cert.identSet(nextId());
            cert.statusSet(status);
            cert.subjectDNSet(subjectDN);
            cert.expirationDateSet(expirationDate);

            // The returned object is the one held in the map, not a copy, so later changes to it
            // appear in the next XML write.
            certificatesById.put(cert.identGet(), cert);
            queueXmlWrite();
            return cert;

        } catch (InterruptedException | IOException | KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CLIENT_MANAGER_NAME, methodName, "Error while adding a certifcate");
                logging.getInstance().perrStackTrace(CLIENT_MANAGER_NAME, methodName, e);
            }
            return null;

        } finally {
            warLock.release();
        }
    }

    public void removeCertificate(ClientCertificateData cert) {
        final String methodName = "removeCertificate";

        if (loaded == false)
            load();

        try {
            warLock.acquire();

            // Rebuilds the war file: the open handler is closed, the file is copied to warPath
            // plus NEW and deleted, a new handler is opened at warPath, and the copy, both
            // handlers and the list go to WarFileUtil.copyEntries. The copy is then closed and
            // deleted, all while warLock is held.
            String tempWarName = warPath + "NEW";

            warFile.close();
            FileUtil.copyFile(warPath, tempWarName);
            FileUtil.deleteFile(warPath);
            warFile = new warFileHandler(warPath);
            warFileHandler output = new warFileHandler(tempWarName);

            List<String> certsToCopy = new ArrayList<>();
            // The name is taken from the last '/' onward, so an entry at /keystores/X gives /X.
            certsToCopy.add(cert.warPathGet().substring(cert.warPathGet().lastIndexOf("/")));
            WarFileUtil.copyEntries(tempWarName, output, warFile, certsToCopy);
            output.close();
            FileUtil.deleteFile(tempWarName);
            // The metadata is dropped only when every war step succeeded; on any exception the map
            // keeps the certificate, yet the XML rewrite below runs either way.
            certificatesById.remove(cert.identGet());

        } catch (InterruptedException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CLIENT_MANAGER_NAME, methodName, "Error while waiting for war file access");
                logging.getInstance().perrStackTrace(CLIENT_MANAGER_NAME, methodName, e);
            }
        } catch (IOException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CLIENT_MANAGER_NAME, methodName, "Error while access war file");
                logging.getInstance().perrStackTrace(CLIENT_MANAGER_NAME, methodName, e);
            }
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CLIENT_MANAGER_NAME, methodName, "Error while removign certificate");
                logging.getInstance().perrStackTrace(CLIENT_MANAGER_NAME, methodName, e);
            }
        } finally {
            warLock.release();
        }
        queueXmlWrite();
    }

    public List<ClientCertificateData> listCertificates() {
        if (loaded == false)
            load();

        List<ClientCertificateData> list = new ArrayList<>();

        list.addAll(certificatesById.values());

        // Earliest expiration first; the list is a read-only snapshot, but its elements are the
        // live objects from the map.
        Collections.sort(list, new Comparator<ClientCertificateData>() {
            @Override
            public int compare(ClientCertificateData c1, ClientCertificateData c2) {
                return c1.expirationDateGet().compareTo(c2.expirationDateGet());
            }
        });

        return Collections.unmodifiableList(list);
    }

    public KeyManager[] getKeyManagers(String userName, String domain) {
        if (loaded == false)
            load();

        List<KeyManager> km = new ArrayList<>();

        for (ClientCertificateData cert : certificatesById.values()) {
            // A certificate qualifies only if its domain list contains the exact domain,
            // GaiDirectory.isUserRequested2 accepts the user for its groups and users, and its
            // status is ENABLED.
            if (cert.getdomains().contains(domain) && GaiDirectory.isUserRequested2(userName, cert.getGroupsAsUidStrings(), cert.getUsers(), true) && cert.statusGet() == ClientCertificateData.Status.ENABLED) {
                // Goes through the cache, so calls within 5 seconds of a load reuse one KeyStore
                // instead of reading the war file again.
                Optional<KeyStore> keystore = keyStoreCache.getUnchecked(cert);
                if (keystore.isPresent()) {
                    try {
                        // The factory is initialized with keyStorePassword, which must equal the
                        // entry password set in addCertificate for the key to be recovered. Key
                        // managers of every qualifying certificate are appended; an error on one
                        // certificate is logged and the others still count, and no match yields an
                        // empty array.
                        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
                        factory.init(keystore.get(), keyStorePassword.toCharArray());
                        km.addAll(Arrays.asList(factory.getKeyManagers()));

                    } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(CLIENT_MANAGER_NAME, "getKeyMaterialForHandshake", "Error making some key material");
                            logging.getInstance().perrStackTrace(CLIENT_MANAGER_NAME, "getKeyMaterialForHandshake", e);
                        }
                    }
                }
            }
        }
        return km.toArray(new KeyManager[km.size()]);
    }

    public boolean setCertificateStatus(long ident, ClientCertificateData.Status status) {
        if (loaded == false)
            load();
        ClientCertificateData cert = certificatesById.get(ident);
        if (cert == null)
            return false;

        // Changes the live object in the map and queues an XML write; false is returned only for
        // an unknown ident.
        cert.statusSet(status);
        queueXmlWrite();
        return true;
    }

    public ClientCertificateData getCertificate(long ident) {
        if (loaded == false)
            load();

        // Returns a copy, or null for an unknown ident. Changes take effect only through updateCertificate.
        ClientCertificateData cert = certificatesById.get(ident);
        return cert == null ? null : new ClientCertificateData(cert);
    }

    public boolean updateCertificate(ClientCertificateData cert) {
        if (loaded == false)
            load();

        // Inserts or replaces by ident and always returns true; the war file is untouched, so
        // keystore lookups follow the warPathGet of whatever object is stored here.
        certificatesById.put(cert.identGet(), cert);
        queueXmlWrite();
        return true;
    }

    public KeyStore getKeyStore(long ident) {
        final String methodName = "getKeyStoreActual";
        if (loaded == false)
            load();

        ClientCertificateData cert = certificatesById.get(ident);
        if (cert == null)
            return null;
        KeyStore keyStore = null;
        try {
            warLock.acquire();

            // Reads the war file directly rather than through keyStoreCache, so each call returns
            // a newly loaded KeyStore; an unknown ident, a missing entry or a read error all give
            // null.
            if (warFile.fileExists(cert.warPathGet())) {
                InputStream inputStream = warFile.openInputStream(cert.warPathGet());
                keyStore = KeyStore.getInstance("PKCS12", "BC");
                keyStore.load(inputStream, keyStorePassword.toCharArray());
                inputStream.close();
            }
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InterruptedException | CertificateException e) {
            if (logging.getInstance().perrReady())
                logging.getInstance().perrStackTrace(CLIENT_MANAGER_NAME, methodName, e);
            return null;

        } finally {
            warLock.release();
        }
        return keyStore;
    }

    public X509Certificate getX509Certificate(long id) {
        final String methodName = "getCertificateActual";
        if (loaded == false)
            load();

        ClientCertificateData cert = certificatesById.get(id);
        if (cert == null)
            return null;
        try {
            KeyStore keyStore = getKeyStore(id);

            if (keyStore == null)
                return null;

            // addCertificate stores a chain holding only the certificate itself under this alias,
            // so its first element is that certificate.
            Certificate[] certs = keyStore.getCertificateChain("ClientCertificate");
            if (certs.length > 0 && certs[0] instanceof X509Certificate) {
                return (X509Certificate) certs[0];
            }

        } catch (KeyStoreException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CLIENT_MANAGER_NAME, methodName, e);
            }
            return null;
        }

        return null;
    }

    /**
     * The XML is built on the writer thread from the current map, one write at a time. Each call
     * writes it on a new thread of its own.
     */
    private void queueXmlWrite() {
        // Starts one new thread per call. The XML is built inside the lock from the map as it
        // stands when that thread runs, so whichever thread writes last leaves the file matching
        // the map at that moment, even if threads start out of order.
        new Thread() {
            @Override
            public void run() {
                synchronized (xmlWriteLock) {
                    try {
                        final String xml = buildXmlContent();
                        File file = new File(xmlPath);
                        FileOutputStream fos = new FileOutputStream(file);
                        PrintWriter pw = new PrintWriter(fos);
                        pw.println(xml);
                        pw.close();

                    } catch (FileNotFoundException e) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perrStackTrace("ClientCertififcateManager", "QueueWriteOfXmlFile", e);
                        }
                    }
                }
            }
        }.start();
    }

    private String buildXmlContent() {

        StringBuilder builder = new StringBuilder();
        builder.append("<ClientCertificataes>\r\n");
        // Iterating a ConcurrentHashMap does not throw while other threads change it; entries come
        // in no fixed order, and changes made during the loop may or may not appear.
        for (ClientCertificateData cert : certificatesById.values()) {
            builder.append(cert.toXml());
        }
        builder.append("</ClientCertificataes>\r\n");
        return builder.toString();
    }
}
