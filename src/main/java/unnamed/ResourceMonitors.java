package unnamed;

/**
 * Holds the sampler of this server's own process (CPU and memory), started on first use and shared
 * by the charts that show its history.
 */
public final class ResourceMonitors {

	private static WcProcessInfo defaultMonitor;

	private ResourceMonitors() {
	}

	public static synchronized WcProcessInfo getDefault() {
		if (defaultMonitor == null) {
			defaultMonitor = new WcProcessInfo();
		}
		return defaultMonitor;
	}
}
