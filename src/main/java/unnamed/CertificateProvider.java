package unnamed;

import java.util.Map;

/**
 * A named set of key and trust entries to install.
 */
public interface CertificateProvider {

	String getName();

	Map<String, KeyEntry> getKeyStores();

	Map<String, TrustEntry> getTrustStores();
}
