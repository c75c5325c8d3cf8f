/*
 * Contract for an endpoint that opens a source port over TCP or UDP with a SyslogEventConsumer and
 * event type. It also checks rules, lists server groups, resets stats and resolves addresses.
 */
package unnamed;

import java.io.IOException;
import java.util.Collection;

public interface Forwarder {
	/**
	 * Transport choice passed to open for the source port.
	 */
	public enum Protocol {
		TCP,
		UDP
	}

	void open(Protocol protocol, int sourcePort, boolean configuredForcibly, boolean shouldqPopulate, SyslogEventConsumer eventFilter,
	          PortEvent.PortEventType eventType) throws IOException;

	// returns can accept
	boolean accepts(SyslogEventConsumer rule, PortEvent.PortEventType type) throws IOException;

	Collection<ServerGroup> listRules();

	void resetStats();

	String describe();

	String resolveAddress(String expected);

	void init();
}
