package unnamed;

/**
 * Default values of the proxy engine.
 */
public final class ProxyDefaults {

	/**
	 * Idle time in milliseconds after which a proxied connection expires, the same as the default
	 * keepalive_timeout setting.
	 */
	public static final long IDLE_TIMEOUT = 120000L;

	private ProxyDefaults() {
	}
}
