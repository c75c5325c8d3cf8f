package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map whose entries are forgotten a fixed time after they were put.
 */
public class ExpiringCache {

	private final long timeoutMillis;
	private final Map<Object, Object[]> entries = new ConcurrentHashMap<>();

	public ExpiringCache(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public void put(Object key, Object value) {
		entries.put(key, new Object[] { value, System.currentTimeMillis() + timeoutMillis });
	}

	/** The value, or null when there is none or it has expired. */
	public Object get(Object key) {
		Object[] entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		if ((Long) entry[1] <= System.currentTimeMillis()) {
			entries.remove(key, entry);
			return null;
		}
		return entry[0];
	}

	/** The number of entries that have not expired. */
	public int size() {
		long now = System.currentTimeMillis();
		entries.values().removeIf(entry -> (Long) entry[1] <= now);
		return entries.size();
	}
}
