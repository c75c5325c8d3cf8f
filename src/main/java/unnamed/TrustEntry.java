package unnamed;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;

/**
 * Trusted certificates, for the trust managers of a TLS context.
 */
public interface TrustEntry {

	TrustManager[] getTrustManagers();

	TrustManager getTrustManager();

	KeyStore createTrustStore();
}
