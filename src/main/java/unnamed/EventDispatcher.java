package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.graylog2.syslog4j.server.SyslogServerEventIF;

/**
 * Hands each syslog event received on one port to every handler registered on that port.
 */
public class EventDispatcher implements EventSink<SyslogServerEventIF> {

	private final List<SyslogEventConsumer> handlers = new CopyOnWriteArrayList<>();

	public void addHandler(SyslogEventConsumer handler) {
		handlers.add(handler);
	}

	public boolean removeHandler(SyslogEventConsumer handler) {
		return handlers.remove(handler);
	}

	public boolean hasNoHandlers() {
		return handlers.isEmpty();
	}

	public Collection<SyslogEventConsumer> getHandlers() {
		return Collections.unmodifiableList(handlers);
	}

	@Override
	public void onResult(SyslogServerEventIF event) {
		for (SyslogEventConsumer handler : handlers) {
			handler.accept(event);
		}
	}

	/**
	 * The port is closed: no more events follow, so the handlers are let go.
	 */
	@Override
	public void onDone() {
		handlers.clear();
	}
}
