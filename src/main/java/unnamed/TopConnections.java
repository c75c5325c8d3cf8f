package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the companies with the most open connections, at most a given number of them, for the
 * connection monitor's top list.
 */
public class TopConnections {

	/**
	 * One company's open connection count.
	 */
	public static class ConnectionEntry {
		private final String name;
		private final long count;
		private final String serial;

		public ConnectionEntry(String name, long count, String serial) {
			this.name = name;
			this.count = count;
			this.serial = serial;
		}
	}

	private final int size;
	private final List<ConnectionEntry> entries = new ArrayList<>();

	public TopConnections(int size) {
		this.size = size;
	}

	/**
	 * Adds the entry and keeps only the largest counts, largest first.
	 */
	public synchronized void add(ConnectionEntry entry) {
		entries.add(entry);
		entries.sort(Comparator.comparingLong((ConnectionEntry e) -> e.count).reversed());
		if (entries.size() > size) {
			entries.remove(entries.size() - 1);
		}
	}

	/**
	 * A JSON array of {name, count, serial}, largest count first.
	 */
	public synchronized String toJson() {
		JSONArray array = new JSONArray();
		for (ConnectionEntry entry : entries) {
			JSONObject obj = new JSONObject();
			obj.put("name", entry.name);
			obj.put("count", entry.count);
			obj.put("serial", entry.serial);
			array.put(obj);
		}
		return array.toString();
	}
}
