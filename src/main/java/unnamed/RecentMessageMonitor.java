package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.graylog2.syslog4j.server.SyslogServerEventIF;

/**
 * Keeps the most recent syslog messages received on a port, so the console can show whether and
 * what a device is sending.
 */
public class RecentMessageMonitor extends FilteringSyslogEventConsumer {
	private final int size;
	private final Deque<String> messages = new ArrayDeque<>();

	/**
	 * @param size how many of the latest messages are kept
	 */
	public RecentMessageMonitor(int size) {
		this.size = size;
	}

	@Override
	public void process(SyslogServerEventIF event) {
		synchronized (messages) {
			messages.addLast(event.getMessage());
			while (messages.size() > size) {
				messages.removeFirst();
			}
		}
	}

	/**
	 * The kept messages, oldest first.
	 */
	public List<String> getMessages() {
		synchronized (messages) {
			return new ArrayList<>(messages);
		}
	}

	@Override
	public void reset() {
		synchronized (messages) {
			messages.clear();
		}
	}

	@Override
	public String toString() {
		return "RecentMessageMonitor{size=" + size + "}";
	}
}
