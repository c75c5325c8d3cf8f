/*
 * String-to-string store with single get and put, plus a bulk putAll from a Map.
 */
package unnamed;

import java.util.Map;

public interface KeyValueStore {

	String get(String key);

	void put(String key, String value);

	void putAll(Map<String,String> map);

}
