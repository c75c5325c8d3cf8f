package unnamed;

/**
 * Holds the enabled flag, handlers keyed by ServiceStatusEvent.EventKind, and named ranges.
 */
public interface ConnectionSettings {
	boolean isEnabled();
	void setEnabled(boolean enabled);

	void removeHandler(ServiceStatusEvent.EventKind reason);
	void addHandler(ServiceStatusEvent.EventKind reason);

	void setRange(String host, int forwardPort, int httpsPort, int httpPort);

	ProxyOptions getLimits();
	Counters getStatus();

	TetherStats getTetherStats();
}
