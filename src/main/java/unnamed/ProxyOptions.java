package unnamed;

/**
 * Defaults are a null host, zeros and disabled.
 */
public class ProxyOptions {

	private String host;
	private int timeout;
	private int retries;
	private int interval;
	private boolean enabled;

	public ProxyOptions() {}

	/**
	 * Copies all five fields. Any field added later has to be added here too, or copies lose it.
	 */
	public ProxyOptions(ProxyOptions other) {
		this.host = other.host;
		this.timeout = other.timeout;
		this.retries = other.retries;
		this.interval = other.interval;
		this.enabled = other.enabled;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public int getRetries() {
		return retries;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
