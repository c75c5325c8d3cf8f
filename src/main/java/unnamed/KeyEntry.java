package unnamed;

import javax.net.ssl.KeyManager;

/**
 * A private key with its certificate chain, for the key managers of a TLS context.
 */
public interface KeyEntry {

	KeyManager[] getKeyManagers();
}
