/*
 * Mutable proxy settings: a host, forward, HTTP and HTTPS ports, and an enabled flag.
 */
package unnamed;

public class ProxyOptions {

	private String host;
	private int forwardPort;
	private int httpsPort;
	private int httpPort;
	private boolean enabled;

	/**
	 * With this constructor, ports start at 0, enabled at false and host at null.
	 */
	public ProxyOptions() {}

	/**
	 * Copies all five fields, so later setter calls on either object do not affect the other.
	 * other must not be null.
	 */
	public ProxyOptions(ProxyOptions other) {
		this.host = other.host;
		this.forwardPort = other.forwardPort;
		this.httpsPort = other.httpsPort;
		this.httpPort = other.httpPort;
		this.enabled = other.enabled;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setForwardPort(int forwardPort) {
		this.forwardPort = forwardPort;
	}

	public int getForwardPort() {
		return forwardPort;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public void setHttpsPort(int httpsPort) {
		this.httpsPort = httpsPort;
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
