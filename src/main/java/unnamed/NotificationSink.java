/*
 * Accepts connection events or plain message strings, and can be flushed.
 */
package unnamed;

public interface NotificationSink {
	void sendEvent(ConnectionEvent event);
	void sendMessage(String event);
	void flush();
}
