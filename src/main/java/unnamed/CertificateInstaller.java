package unnamed;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The certificate providers installed in this process, by name, whose key entries the TLS
 * connections between paired servers use. Installing a provider again replaces it.
 */
public final class CertificateInstaller {

	private static final Map<String, CertificateProvider> installed = new ConcurrentHashMap<>();

	private CertificateInstaller() {
	}

	public static void install(CertificateProvider provider) {
		installed.put(provider.getName(), provider);
	}

	public static void remove(String name) {
		installed.remove(name);
	}

	/**
	 * The key entry under the alias of the provider installed under the name.
	 */
	public static Optional<KeyEntry> findKey(String name, String alias) {
		return Optional.ofNullable(name == null ? null : installed.get(name)).map(p -> p.getKeyStores().get(alias));
	}
}
