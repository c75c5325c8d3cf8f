package unnamed;

/**
 * Holds the enabled flag, handlers keyed by ServerStateEvent.Reason, and named ranges.
 */
public interface ConnectionSettings {
	boolean isEnabled();
	void setEnabled(boolean enabled);

	void removeHandler(ServerStateEvent.Reason reason);
	void addHandler(ServerStateEvent.Reason reason);

	void setRange(String label, int minimum, int maximum, int blockSize);

	ProxyOptions getLimits();
	Counters getStatus();
}
