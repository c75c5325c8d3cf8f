package unnamed;

import wc.utils.utilProductPaths;

/**
 * The product's persisted key/value pairs (kvpairs.json in the database folder): values that
 * must survive a restart, such as how far the event log was written.
 */
public final class ConfigStore {

    public static final ConfigStore INSTANCE = new ConfigStore();

    private final KeyValueStore store = new KeyValueFile(utilProductPaths.createDbPath("kvpairs.json"));

    private ConfigStore() {
    }

    public String getValue(String key, String defaultValue) {
        String value = store.get(key);
        return value == null ? defaultValue : value;
    }

    public void setValue(String key, int value) {
        store.put(key, String.valueOf(value));
    }
}
