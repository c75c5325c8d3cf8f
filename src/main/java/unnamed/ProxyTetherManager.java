package unnamed;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Settings and state of the proxy tether of one installation: whether it is enabled (kept in the
 * installation's settings), the tether host options, and the service events that have started
 * it. It runs while enabled and started by at least one service event.
 */
public class ProxyTetherManager implements ConnectionSettings {

	static final String ENABLED_KEY = "KV_PROXY_TETHER_ENABLED";
	static final String HOST_KEY = "KV_PROXY_TETHER_HOST";
	static final String TIMEOUT_KEY = "KV_PROXY_TETHER_TIMEOUT";
	static final String RETRIES_KEY = "KV_PROXY_TETHER_RETRIES";
	static final String INTERVAL_KEY = "KV_PROXY_TETHER_INTERVAL";

	private final ApplianceSettings settings;
	private final Set<ServiceStatusEvent.EventKind> handlers = EnumSet.noneOf(ServiceStatusEvent.EventKind.class);
	private final Counters status = new Counters();
	private final ThreadPoolExecutor httpPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	private final ThreadPoolExecutor httpsPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();

	public ProxyTetherManager(ApplianceSettings settings) {
		this.settings = settings;
	}

	@Override
	public boolean isEnabled() {
		return Boolean.parseBoolean(settings.get(ENABLED_KEY));
	}

	@Override
	public void setEnabled(boolean enabled) {
		settings.put(ENABLED_KEY, Boolean.toString(enabled));
	}

	@Override
	public synchronized void removeHandler(ServiceStatusEvent.EventKind reason) {
		handlers.remove(reason);
	}

	@Override
	public synchronized void addHandler(ServiceStatusEvent.EventKind reason) {
		handlers.add(reason);
		status.setTotalCount(status.getTotalCount() + 1);
	}

	/**
	 * Stores the tether host and its ports: the forward port under the timeout key, the HTTPS
	 * port under the retries key and the HTTP port under the interval key.
	 */
	@Override
	public void setRange(String host, int forwardPort, int httpsPort, int httpPort) {
		settings.put(HOST_KEY, host);
		settings.put(TIMEOUT_KEY, Integer.toString(forwardPort));
		settings.put(RETRIES_KEY, Integer.toString(httpsPort));
		settings.put(INTERVAL_KEY, Integer.toString(httpPort));
	}

	@Override
	public ProxyOptions getLimits() {
		final ProxyOptions options = new ProxyOptions();
		options.setHost(settings.get(HOST_KEY));
		options.setForwardPort(IntParser.parseInt(0, settings.get(TIMEOUT_KEY)));
		options.setHttpsPort(IntParser.parseInt(0, settings.get(RETRIES_KEY)));
		options.setHttpPort(IntParser.parseInt(0, settings.get(INTERVAL_KEY)));
		options.setEnabled(isEnabled());
		return options;
	}

	/**
	 * Counts of the service events seen; success counts a running tether, failure an enabled one
	 * that no service has started.
	 */
	@Override
	public synchronized Counters getStatus() {
		final boolean running = isEnabled() && !handlers.isEmpty();
		status.setSuccessCount(running ? 1 : 0);
		status.setFailureCount(isEnabled() && !running ? 1 : 0);
		return status;
	}

	/** The thread pools of the tethered HTTP and HTTPS connections. */
	@Override
	public TetherStats getTetherStats() {
		return new TetherStats(httpPool, httpsPool);
	}
}
