package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Builds SSL engines for one side of the proxy: client mode towards sites, server mode towards
 * browsers. The key store file is used when it exists, opened with the given password; else the
 * engines carry no key of their own.
 */
public class SslEngineFactory {

	private final boolean client;
	private final SSLContext context;

	public SslEngineFactory(boolean client, String keyStoreFile, String password) throws Exception {
		this.client = client;
		KeyManager[] keyManagers = null;
		File file = new File(keyStoreFile);
		if (file.isFile()) {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(file)) {
				store.load(in, password.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, password.toCharArray());
			keyManagers = kmf.getKeyManagers();
		}
		context = SSLContext.getInstance("TLS");
		context.init(keyManagers, null, null);
	}

	public SSLEngine create() {
		SSLEngine engine = context.createSSLEngine();
		engine.setUseClientMode(client);
		return engine;
	}
}
