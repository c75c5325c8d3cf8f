/*
 * Keeps the list of proxy entries behind the PAC file, stored as a JSON array under one settings
 * key and loaded lazily on first use. Each public method calls load, then works on the in-memory
 * list under a shared ReentrantLock. Methods that change the list write all of it back through
 * save. Entries are identified by their comment, a random UUID set when this class creates them.
 * When nothing usable is stored, defaults are built from the external hostname or IP system
 * properties, with license serial numbers from the FileIndex as values.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

public class ProxyListingStore implements ProfileRepository {

    private static final ServerGroupConverter converter = new ServerGroupConverter();

    private static final String settingKey = "PacFileProxyListing";
    private static final String defaultProxyName = "ExampleVendor";
    /**
     * Read once at class load; when both are null the entry named defaultProxyName serves as the
     * default.
     */
    private static final String externalHostname = System.getProperty("wc.proxy.external.hostname");
    private static final String externalIp = System.getProperty("wc.proxy.external.ip");

    private final KeyValueStore settingsStore;
    private final FileIndex hostSource;

    private final ReentrantLock lock = new ReentrantLock();
    private final List<NamedValueList> entries = new ArrayList<>();
    /**
     * Volatile so the unlocked first check in load and in each public method sees a true value
     * written by another thread.
     */
    private volatile boolean loaded = false;

    public ProxyListingStore(final KeyValueStore settingsStore, final FileIndex hostSource) {
        this.settingsStore = settingsStore;
        this.hostSource = hostSource;
    }

    private NamedValueList createDefaultEntry() {
        final NamedValueList result = new NamedValueList();
        result.setName(defaultProxyName);
        result.setOwner("cloud.vendor.example");
        // The random UUID in the comment is the entry's id for findById, removeById, replace and
        // updateEntry.
        result.setComment(UUID.randomUUID().toString());
        result.setEnabled(false);
        result.setVisible(false);
        return result;
    }

    private NamedValueList createHostnameEntry() {
        final NamedValueList result = new NamedValueList();
        result.setName(externalHostname);
        result.setOwner(externalHostname);
        result.setComment(UUID.randomUUID().toString());
        result.setEnabled(false);
        result.setVisible(false);
        return result;
    }

    private NamedValueList createIpEntry() {
        final NamedValueList result = new NamedValueList();
        result.setName(externalIp);
        result.setOwner(externalIp);
        result.setComment(UUID.randomUUID().toString());
        result.setEnabled(false);
        result.setVisible(false);
        return result;
    }

    /**
     * Adds every license serial from hostSource to the entry's values and returns the same object,
     * so the call can be nested inside entries.add.
     */
    private NamedValueList applyRules(final NamedValueList lst) {
        for (final LicenseInfo2 license : hostSource.listAll()) {
            lst.addValue(license.getSerialNumber());
        }
        return lst;
    }

    /**
     * The default entry is always added, and only one entry receives the serials: the hostname
     * entry if that property is set, else the IP entry, else the default entry. Example: hostname
     * unset and IP set gives two entries, the IP one holding the serials and the default one
     * empty.
     */
    private void addDefaultEntries() {
        final NamedValueList defEntry = createDefaultEntry();
        entries.add(defEntry);
        if (null != externalHostname) {
            entries.add(applyRules(createHostnameEntry()));
        } else {
            if (null != externalIp) {
                entries.add(applyRules(createIpEntry()));
            } else {
                applyRules(defEntry);
            }
        }
    }

    /**
     * For each configured external name, any stored entry with that name but another owner has its
     * owner reset to the name. This runs before ensureExternalEntry, so an entry matched by name
     * here already counts as owned and is not duplicated.
     */
    private void reconcileNames() {
        final List<String> names = new ArrayList<>();
        if (null != externalHostname) {
            names.add(externalHostname);
        }
        if (null != externalIp) {
            names.add(externalIp);
        }

        names.stream().forEach((final String name) -> entries.stream()
                .filter((entry) -> entry.getName().equals(name) && !entry.getOwner().equals(name))
                .forEach((entry) -> {
                    entry.setOwner(name);
                }));
    }

    /**
     * Only one external name is checked, hostname taking precedence over IP; the entry added here
     * carries no serials.
     */
    private void ensureExternalEntry() {
        if (null != externalHostname) {
            if (!entries.stream().anyMatch((entry) -> entry.getOwner().equals(externalHostname))) {
                entries.add(createHostnameEntry());
            }
        } else if (null != externalIp) {
            if (!entries.stream().anyMatch((entry) -> entry.getOwner().equals(externalIp))) {
                entries.add(createIpEntry());
            }
        }
    }

    private void load() {

        // Double-checked: the unlocked test skips locking once loaded, and the second test under
        // the lock stops two threads that both saw false from loading twice.
        if (!loaded) {
            final ReentrantLock lock = this.lock;
            lock.lock();
            try {
                if (!loaded) {
                    this.entries.clear();
                    final String rawData = settingsStore.get(settingKey);
                    if (null == rawData || rawData.isEmpty()) {
                        addDefaultEntries();
                        // save writes only while this thread holds the lock, which it does here.
                        this.save();
                    } else {
                        try {
                            final JSONArray raw = new JSONArray(rawData);
                            for (int i = 0; i < raw.length(); i++) {
                                entries.add(converter.fromJson(raw.getJSONObject(i)));
                            }
                            // Stored data that parses is not saved back, so reconciled owners and
                            // an added external entry are persisted only by the next change.
                            reconcileNames();
                            ensureExternalEntry();
                        } catch (final JSONException ex) {
                            // Entries converted before the bad element are discarded, so a partly
                            // unreadable array is replaced whole by the defaults.
                            entries.clear();
                            addDefaultEntries();
                            this.save();
                        }
                    }
                    // Set even when defaults were built, so later calls never reread the settings
                    // store.
                    loaded = true;
                }
            } finally {
                lock.unlock();
            }
        }
    }

    private void save() {
        // Called without the lock, save does nothing; each caller in this class holds it.
        if (lock.isHeldByCurrentThread()) {
            try {
                final JSONArray data = new JSONArray();
                for (final NamedValueList entry : entries) {
                    data.put(converter.toJson(entry));
                }
                settingsStore.put(settingKey, data.toString());
            } catch (final JSONException ex) {
                // An empty string makes the next load by a fresh store rebuild the defaults.
                settingsStore.put(settingKey, "");
            }
        }
    }

    @Override
    public List<NamedValueList> getEntries() {
        if (!loaded) {
            load();
        }
        // The result is a read-only copy taken under the lock, so it does not reflect later
        // changes made by other threads.
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return Collections.unmodifiableList(new ArrayList<>(entries));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void add(final NamedValueList entry) {
        if (!loaded) {
            load();
        }
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            entries.add(entry);
            save();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public NamedValueList findById(final String value) {
        if (!loaded) {
            load();
        }
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            for (final NamedValueList entry : entries) {
                if (entry.getComment().equals(value)) {
                    return entry;
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void removeById(final String value) {
        if (!loaded) {
            load();
        }
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            final Iterator<NamedValueList> it = entries.iterator();
            while (it.hasNext()) {
                final NamedValueList entry = it.next();
                if (entry.getComment().equals(value)) {
                    // Only the first entry with the id is removed; the list is saved even when
                    // nothing matched.
                    it.remove();
                    break;
                }
            }
            save();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void replace(final NamedValueList entry) {
        if (!loaded) {
            load();
        }
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            final Iterator<NamedValueList> it = entries.iterator();
            while (it.hasNext()) {
                final NamedValueList obj = it.next();
                if (obj.getComment().equals(entry.getComment())) {
                    it.remove();
                    break;
                }
            }
            // The new entry is appended at the end, so a replaced entry moves to the last
            // position; with no matching id this acts like add.
            entries.add(entry);
            save();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void removeRule(final String value) {
        if (!loaded) {
            load();
        }
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            for (final NamedValueList entry : entries) {
                // Unlike the id-based methods, this removes the value from every entry that holds
                // it.
                if (entry.containsValue(value)) {
                    entry.removeValue(value);
                }
            }
            save();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public NamedValueList updateEntry(final String id, final String wavesat) {
        if (!loaded) {
            load();
        }
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            NamedValueList result = null;
            for (final NamedValueList entry : entries) {
                // Returns null when no entry has the id, yet still saves the unchanged list.
                if (entry.getComment().equals(id)) {
                    result = entry;
                    result.addValue(wavesat);
                    break;
                }
            }
            save();
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public NamedValueList findByHost(final String host) {
        if (!loaded) {
            load();
        }
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            NamedValueList result = null;
            for (final NamedValueList entry : entries) {
                // The first entry in list order whose values contain the host wins.
                if (entry.containsValue(host)) {
                    result = entry;
                    break;
                }
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public NamedValueList findByName(final String name) {
        if (!loaded) {
            load();
        }
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            NamedValueList result = null;
            for (final NamedValueList entry : entries) {
                if (entry.getName().equals(name)) {
                    result = entry;
                    break;
                }
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public NamedValueList findDefault() {
        // Looks up by precedence: external hostname, else external IP, else defaultProxyName;
        // returns null if that entry has been removed.
        return findByName(null == externalHostname ? (null == externalIp ? defaultProxyName : externalIp) : externalHostname);
    }

}
