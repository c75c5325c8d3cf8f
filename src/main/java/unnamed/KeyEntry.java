package unnamed;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Optional;

import javax.net.ssl.KeyManager;

/**
 * A private key with its certificate chain, for the key managers of a TLS context.
 */
public interface KeyEntry {

	KeyManager[] getKeyManagers();

	Optional<KeyStore> loadInstanceKeyStore();

	void saveKeyEntry(Collection<Certificate> certificates, PrivateKey privateKey) throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException;
}
