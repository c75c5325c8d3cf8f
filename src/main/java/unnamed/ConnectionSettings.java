package unnamed;

/**
 * Holds the enabled flag, handlers keyed by ServiceStatusEvent.EventKind, and named ranges.
 */
public interface ConnectionSettings {
	boolean isEnabled();
	void setEnabled(boolean enabled);

	void removeHandler(ServiceStatusEvent.EventKind reason);
	void addHandler(ServiceStatusEvent.EventKind reason);

	void setRange(String label, int minimum, int maximum, int blockSize);

	ProxyOptions getLimits();
	Counters getStatus();

	TetherStats getTetherStats();
}
