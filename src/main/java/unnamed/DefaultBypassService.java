/*
 * Keeps the bypass configurations loaded from a BypassConfigStore, plus a derived set of
 * BypassMatcher objects used to match requests. Each change takes the write lock to edit
 * bypassConfigs, then rebuilds the matchers and writes all configs back through the store. Reads
 * of bypassConfigs take the read lock. findEntry and findBypass search bypassEntries, and each
 * rebuild replaces that set with a new one instead of changing it in place.
 */
package unnamed;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

public class DefaultBypassService implements BypassService {

    private static final String LOG_TAG = "BypassService";
    private final BypassConfigStore configStore;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Set<BypassConfig> bypassConfigs = new HashSet<>();
    /**
     * Not final because rebuildEntries assigns a whole new set; the matcher lookups read whichever
     * set is current without locking.
     */
    private Set<BypassMatcher> bypassEntries = new HashSet<>();

    /**
     * Constructs a new default bypass service.
     *
     * @param configStore the bypass configurations store.
     */
    public DefaultBypassService(BypassConfigStore configStore) {
        this.configStore = configStore;
        initialize();
    }

    /**
     * Initializes the service.
     */
    private void initialize() {
        String methodName = "init";

        lock.writeLock().lock();
        try {
            // The configs are read before the set is cleared, so when readConfigs throws an
            // IOException the previously loaded configs stay in place.
            Collection<? extends BypassConfig> loaded = this.configStore.readConfigs();
            this.bypassConfigs.clear();
            this.bypassConfigs.addAll(loaded);
        } catch (IOException ex) {
            AppLogger.getInstance().error(LOG_TAG, methodName, String.format(
                "ERROR: Unable to read bypass configs. %s", ex));
            AppLogger.getInstance().errorStackTrace(LOG_TAG, methodName, ex);
        } finally {
            lock.writeLock().unlock();
        }

        // rebuilt entries
        this.rebuildEntries();
    }

    @Override
    public void reload() {
        lock.writeLock().lock();
        try {
            // The write lock is reentrant, so initialize can take it again inside this call.
            // Holding it for the whole reload keeps other locked readers and writers out until
            // both the configs and the matchers are replaced.
            initialize();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void addBypass(BypassConfig config) {
        // add bypass config
        lock.writeLock().lock();
        try {
            // A config equal to one already in the set is not added again, as with any HashSet;
            // the rebuild and store still run.
            this.bypassConfigs.add(config);
        } finally {
            lock.writeLock().unlock();
        }

        // rebuild entries when adding bypass
        this.rebuildEntries();

        // save to file
        this.storeConfigs();
    }

    private void rebuildEntries() {
        // A thread that holds the write lock, as during reload, can also take this read lock
        // because the lock is reentrant.
        lock.readLock().lock();
        try {
            // rebuild entries
            bypassEntries = this.bypassConfigs.parallelStream()
                .map(e -> new BypassMatcher(e))
                .collect(Collectors.toSet());
        } finally {
            lock.readLock().unlock();
        }
    }

    private void storeConfigs() {
        String methodName = "storeBypassConfigs";
        lock.readLock().lock();
        try {
            // Writes the whole current set, not just the change. An IOException is logged and not
            // rethrown, so the in-memory state can differ from what the store holds.
            configStore.writeConfigs(Collections.unmodifiableCollection(this.bypassConfigs));
        } catch (IOException ex) {
            if (AppLogger.getInstance().errorReady()) {
                AppLogger.getInstance().error(LOG_TAG, methodName, String.format(
                    "ERROR: Unable to store bypass configs. %s", ex));
                AppLogger.getInstance().errorStackTrace(LOG_TAG, methodName, ex);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Collection<BypassConfig> getBypasses() {
        lock.readLock().lock();
        try {
            return new HashSet<>(this.bypassConfigs);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Collection<BypassConfig> getSortedBypasses(BypassSortConfig sortConfig) {
        lock.readLock().lock();
        try {
            return this.bypassConfigs.stream()
                .sorted(BypassConfigComparatorFactory.comparatorFor(sortConfig))
                .collect(Collectors.toList());
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Optional<BypassMatcher> findEntry(String rawUrl, String url, String userAgent) {
        BypassEntryUrlUserAgentPredicate predicate = new BypassEntryUrlUserAgentPredicate(
            rawUrl, url, userAgent);

        // findAny on a parallel stream may return any matching matcher, so when several bypasses
        // match, which one comes back is not fixed.
        return this.bypassEntries.parallelStream()
                .filter(predicate)
                .findAny();
    }

    @Override
    public Optional<BypassConfig> findById(int bypassId) {
        lock.readLock().lock();
        try {
            return this.bypassConfigs.stream()
                .filter(b -> b.getId() == bypassId)
                .findAny();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Optional<BypassConfig> findBypass(String url, String userAgent) {
        // The URL is passed both as the raw URL and as the domain argument of the predicate.
        BypassEntryUrlUserAgentPredicate predicate = new BypassEntryUrlUserAgentPredicate(
            url, url, userAgent);

        Optional<BypassMatcher> result = this.bypassEntries.parallelStream()
                .filter(predicate)
                .findAny();

        if (result.isPresent()) {
            return Optional.of(result.get().getEntry());
        }
        return Optional.empty();
    }

    @Override
    public void updateBypass(int bypassId, BypassConfig newBypass) {
        Optional<BypassConfig> configResult = this.findById(bypassId);
        if (configResult.isPresent()) {
            // update existing config
            lock.writeLock().lock();
            try {
                // remove before updating and add again afterwards
                this.bypassConfigs.remove(configResult.get());
                configResult.get().setUrl(newBypass.getUrl());
                configResult.get().setUserAgent(newBypass.getUserAgent());
                configResult.get().setUsername(newBypass.getUsername());
                configResult.get().resetStats();
                this.bypassConfigs.add(configResult.get());
            } finally {
                lock.writeLock().unlock();
            }

            // rebuild entries
            this.rebuildEntries();

            // save to file
            this.storeConfigs();
        }
    }

    @Override
    public void removeBypass(int bypassId) {
        boolean modified = false;
        lock.writeLock().lock();
        try {
            // removeIf drops every config with this id; nothing is rebuilt or stored when none
            // matched.
            modified = this.bypassConfigs.removeIf(b -> b.getId() == bypassId);
        } finally {
            lock.writeLock().unlock();
        }

        if (modified) {
            // rebuild entries if modified
            this.rebuildEntries();

            // save configs
            this.storeConfigs();
        }
    }

    @Override
    public void setBypassDisabled(int bypassId, boolean disabled) {
        lock.readLock().lock();
        Optional<BypassConfig> modified;
        try {
            // find the matching config
            modified = this.bypassConfigs.parallelStream()
                .filter(b -> b.getId() == bypassId)
                .findAny();

            if (modified.isPresent()) {
                // Only the blocked flag changes, so the matchers are not rebuilt; the config is
                // still written back through the store.
                modified.get().setBlocked(disabled);
            }
        } finally {
            lock.readLock().unlock();
        }

        if (modified.isPresent()) {
            // save configs
            this.storeConfigs();
        }
    }
}
