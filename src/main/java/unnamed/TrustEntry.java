package unnamed;

import javax.net.ssl.TrustManager;

/**
 * Trusted certificates, for the trust managers of a TLS context.
 */
public interface TrustEntry {

	TrustManager[] getTrustManagers();
}
