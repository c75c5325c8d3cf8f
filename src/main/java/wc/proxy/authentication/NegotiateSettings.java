package wc.proxy.authentication;

import java.util.Objects;

/**
 * Settings of Negotiate (Kerberos) authentication at the proxy: whether it is on, the realm
 * (domain), its key distribution server and port, and the service account with its password.
 */
public class NegotiateSettings {

	private boolean enabled;
	private String domain;
	private String server;
	private int port;
	private String account;
	private String password;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Disabled settings are always valid; enabled ones need a domain, a server, an account and a
	 * port from 1 to 65535.
	 */
	public boolean isValid() {
		return !enabled || (notEmpty(domain) && notEmpty(server) && notEmpty(account) && port > 0 && port <= 65535);
	}

	private static boolean notEmpty(String value) {
		return value != null && !value.isEmpty();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof NegotiateSettings)) {
			return false;
		}
		final NegotiateSettings other = (NegotiateSettings) obj;
		return enabled == other.enabled && port == other.port && Objects.equals(domain, other.domain)
				&& Objects.equals(server, other.server) && Objects.equals(account, other.account)
				&& Objects.equals(password, other.password);
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, domain, server, port, account, password);
	}
}
