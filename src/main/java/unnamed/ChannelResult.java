package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Snapshot of one selector's state: its name, key and channel counts, and the selection keys
 * seen through each handler and through the selector itself.
 */
public class ChannelResult {

	/**
	 * State of one selection key and its channel at snapshot time.
	 */
	public static class KeyState {
		public final String localAddress;
		public final String remoteAddress;
		public final boolean valid;
		public final boolean registered;
		public final boolean open;
		public final boolean bound;
		public final boolean closed;
		public final boolean connected;
		public final int interestOps;

		public KeyState(String localAddress, String remoteAddress, boolean valid, boolean registered, boolean open,
				boolean bound, boolean closed, boolean connected, int interestOps) {
			this.localAddress = localAddress;
			this.remoteAddress = remoteAddress;
			this.valid = valid;
			this.registered = registered;
			this.open = open;
			this.bound = bound;
			this.closed = closed;
			this.connected = connected;
			this.interestOps = interestOps;
		}
	}

	/**
	 * One key as seen by one handler (or "NHD"/"No RunnableInterface" for a key without handler).
	 */
	public static class Entry {
		public final String handler;
		public final KeyState key;

		public Entry(String handler, KeyState key) {
			this.handler = handler;
			this.key = key;
		}
	}

	public final String name;
	public final int keyCount;
	public final int channelCount;
	public final boolean open;
	public final List<Entry> handlers = new ArrayList<>();
	public final List<Entry> keys = new ArrayList<>();

	public ChannelResult(String name, int keyCount, int channelCount, boolean open) {
		this.name = name;
		this.keyCount = keyCount;
		this.channelCount = channelCount;
		this.open = open;
	}

	public void addHandler(String handler, KeyState key) {
		handlers.add(new Entry(handler, key));
	}

	public void addKey(String handler, KeyState key) {
		keys.add(new Entry(handler, key));
	}
}
