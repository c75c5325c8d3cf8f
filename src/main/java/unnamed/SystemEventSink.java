/*
 * Accepts system events or category messages, and can be closed.
 */
package unnamed;

public interface SystemEventSink {
	void close();

	void postEvent(SystemEvent event);
	void postMessage(String category);
}
