package unnamed;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the maker's Mercury messaging library: builds the TLS context of a Mercury server
 * or connection. The key is the key entry of an installed certificate provider (see
 * CertificateInstaller); the trust mode "TrustAll" accepts any peer certificate, any other mode
 * the JVM's default trust.
 */
public final class TlsConfigBuilder {

	private String keyAlias;
	private String providerName;
	private String trustMode = "";

	private TlsConfigBuilder() {
	}

	public static TlsConfigBuilder newBuilder() {
		return new TlsConfigBuilder();
	}

	public TlsConfigBuilder withKey(String alias, String providerName) {
		this.keyAlias = alias;
		this.providerName = providerName;
		return this;
	}

	public TlsConfigBuilder withTrustMode(String mode) {
		this.trustMode = mode;
		return this;
	}

	public SSLContext build() throws NoSuchAlgorithmException, KeyManagementException {
		final KeyManager[] keys = CertificateInstaller.findKey(providerName, keyAlias).map(KeyEntry::getKeyManagers).orElse(null);
		final TrustManager[] trust = "TrustAll".equalsIgnoreCase(trustMode) ? new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} } : null;
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys, trust, null);
		return context;
	}
}
