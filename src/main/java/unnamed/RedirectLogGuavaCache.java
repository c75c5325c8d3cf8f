package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A Guava cache for iptables log file records.
 */
public class RedirectLogGuavaCache implements LogRecordListener {

    /**
     * Only a sizing hint for the record cache, not a bound on entries.
     */
    private static int defaultCapacity = 1000000;

    private final static String logTag = "RedirectLogGuavaCache";

    private final Cache<String, RedirectRecord> recordCache;

    public static class CacheHit implements CacheLookupResult {
        private final RedirectRecord record;

        public CacheHit(final RedirectRecord record) {
            this.record = record;
        }

        @Override
        public boolean isHit() {
            return true;
        }

        @Override
        public boolean isStale() {
            return false;
        }

        @Override
        public RedirectRecord getRecord() {
            return record;
        }
    }

    /**
     * Only the condition is read. Each entry is created and removed under waitLock.
     */
    private static class WaitEntry {
        private final Condition condition;
        private final String source;

        public WaitEntry(final String source, final Condition condition) {
            this.source = source;
            this.condition = condition;
        }
    }

    /**
     * Runs on the notifier pool, so the tailer thread never takes waitLock itself. Waiters woken
     * here recheck the cache.
     */
    private class CacheMissNotifier implements Runnable {

        private static final String tag = "CacheMissNotifier";

        private final String source;

        public CacheMissNotifier(final String source) {
            this.source = source;
        }

        @Override
        public void run() {
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(tag, "run", String.format("Notifying waiting thread for source: %s", source));
            }
            if (waiters.containsKey(source)) {
                waitLock.lock();
                try {
                    // Wake every thread waiting on this key.
                    waiters.get(source)
                            .condition
                            .signalAll();
                    // Removing the entry means the next miss on this key creates a fresh
                    // condition.
                    waiters.remove(source);

                } finally {
                    waitLock.unlock();
                }
            }
        }
    }

    // Threads waiting on a cache miss, keyed by cache key.
    private final ReentrantLock waitLock = new ReentrantLock();
    /**
     * All puts and removes happen under waitLock.
     */
    private final Map<String, WaitEntry> waiters = new HashMap<>();

    // Thread pool that wakes the waiting threads.
    private final ExecutorService notifier = Executors.newFixedThreadPool(15);

    // Thread safe cache of lookups that have missed.
    private final Cache<String, Boolean> missCache;
    /**
     * Makes the miss check and invalidate in onLogRecord atomic with markMiss.
     */
    private final ReentrantLock missLock = new ReentrantLock();

    private final static int modeOne = 1;
    private final static int modeTwo = 2;

    public RedirectLogGuavaCache() {
        this(defaultCapacity);
    }

    public RedirectLogGuavaCache(final int initialCapacity) {
        // A record must be looked up within about a second of its log line, or it expires unseen.
        this.recordCache = CacheBuilder.newBuilder()
                .initialCapacity(initialCapacity)
                .expireAfterWrite(1, TimeUnit.SECONDS)
                .build();

        // Misses are cached for only the short period of 2 minutes.
        this.missCache = CacheBuilder.newBuilder()
                .initialCapacity(1000)
                .expireAfterWrite(2, TimeUnit.MINUTES)
                .build();
    }

    public void shutdown() {
        // shutdown the notifier thread.
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(logTag, "shutdown", "Shutting down the notification service");
        }

        notifier.shutdown();
        // Stops after the first 1-second wait that is not interrupted, even if tasks remain. An
        // interrupt is logged and the wait repeats.
        while (!notifier.isTerminated()) {
            try {
                // Only wait for at most 1 seconds.
                notifier.awaitTermination(1L, TimeUnit.SECONDS);

            } catch (InterruptedException e) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(logTag, "shutdown", String.format("Error: %s", e.getMessage()));
                }
                continue;
            }
            break;
        }
    }

    /**
     * Adds a single {@link RedirectRecord} to the cache.
     *
     * @param record The record to add.
     */
    @Override
    public void onLogRecord(final RedirectRecord record) {
        final String cacheKey = buildKey(record.getSourceAddress(), record.getSourcePort());

        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(logTag, "run", String.format("Adding Record: %s", record.toString()));
        }

        // A hit means a lookup for this key already timed out. The late record is dropped, and the
        // mark is cleared so the next record for this key is cached normally.
        missLock.lock();
        try {
            // check the miss cache first to see if we already missed and somebody is waiting...
            if (missCache.getIfPresent(cacheKey) != null) {
                missCache.invalidate(cacheKey);
                return;
            }

        } finally {
            missLock.unlock();
        }


        // overwrite any existing record.
        recordCache.put(cacheKey, record);
        // Waiters are woken only after the put, so their recheck can see the record.
        notifier.submit(new CacheMissNotifier(cacheKey));
    }

    /**
     * Returns an {@link RedirectRecord} if found in the cache.
     *
     * @param srcAddress The source address to lookup.
     * @param srcPort    The source port to lookup.
     * @return Optional.of({@link RedirectRecord}) if found, otherwise Optional.empty().
     */
    public Optional<RedirectRecord> getCachedRecord(final String srcAddress, final int srcPort) {
        final String cacheKey = buildKey(srcAddress, srcPort);
        return getOrAwaitRecord(cacheKey);
    }

    /**
     * Check, then wait up to 2 seconds on the key's shared condition, then check once more. If
     * still absent, mark a miss so the late record is dropped.
     */
    private Optional<RedirectRecord> getOrAwaitRecord(final String cacheKey) {
        final String METHOD = "getCachedLogRecord";

        // Method 1 look in the local cache.
        Optional<RedirectRecord> redirectRecord = lookupCachedRecord(cacheKey);
        if (redirectRecord.isPresent()) {
            // return immediately.
            return redirectRecord;
        }

        final ReentrantLock lock = waitLock;
        // The condition is registered before the lock is taken. A signal sent before this thread
        // reaches await is missed, and the thread waits the full 2 seconds before the final lookup
        // finds the record.
        final Condition condition = waitConditionFor(cacheKey);

        // Method 2 wait for another thread to (try and finish adding records to the cache by the iptables tailer thread).
        lock.lock();
        try {
            // Await with a predefined timeout.
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(logTag, METHOD, String.format("Cache-Miss waiting for source: %s", cacheKey));
            }
            // Timeout, signal and spurious wakeup are treated alike: all fall through to the
            // recheck.
            condition.await(2, TimeUnit.SECONDS);

        } catch (final InterruptedException intErr) {
            // The interrupt is logged, and flow continues to the final lookup.
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(logTag, METHOD, String.format("Error: %s", intErr.getMessage()));
            }

        } finally {
            lock.unlock();
        }

        // Method 3. Look in the local cache one more time. If not there, then also add to the miss cache...
        redirectRecord = lookupCachedRecord(cacheKey);
        if (!redirectRecord.isPresent()) {
            // Add to miss cache to prevent cyclic wait.
            markMiss(cacheKey);
        }

        return redirectRecord;
    }

    private void markMiss(final String source) {
        missLock.lock();
        try {
            missCache.put(source, true);

        } finally {
            missLock.unlock();
        }
    }

    private Optional<RedirectRecord> lookupCachedRecord(final String cacheKey) {
        final String METHOD = "getCachedLogRecordImpl";
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(logTag, METHOD, String.format("Cache-Check: %s", cacheKey));
        }

        RedirectRecord redirectRecord = recordCache.getIfPresent(cacheKey);
        if (redirectRecord != null) {
            // A hit removes the entry, so each record is handed out once.
            recordCache.invalidate(cacheKey);
            return Optional.of(redirectRecord);

        } else {
            return Optional.empty();
        }
    }

    /**
     * Does not consume entries, unlike lookupCachedRecord. Keys that expire between the scan and
     * the get are skipped.
     */
    public List<CacheLookupResult> findHits(final String prefix) {
        final List<CacheLookupResult> hits = new ArrayList<>();
        recordCache.asMap().keySet().stream().filter(key -> key.startsWith(prefix)).forEach(key -> {
            RedirectRecord value = recordCache.getIfPresent(key);
            if (value != null) {
                hits.add(new CacheHit(value));
            }
        });
        return hits;
    }

    public int removeByPrefix(final String prefix) {
        int count = 0;
        final Iterator<Map.Entry<String, RedirectRecord>> entryIt = recordCache.asMap().entrySet().iterator();
        while (entryIt.hasNext()) {
            final Map.Entry<String, RedirectRecord> entry = entryIt.next();
            if (entry.getKey().startsWith(prefix)) {
                entryIt.remove();
                count += 1;
            }
        }

        return count;
    }

    /**
     * One condition per key, shared by all waiters until the notifier removes it.
     */
    private Condition waitConditionFor(final String cacheKey) {
        final ReentrantLock lock = waitLock;

        lock.lock();
        try {
            if (waiters.containsKey(cacheKey)) {
                return waiters.get(cacheKey).condition;
            }

            // No condition for the provided cache key, so create one.
            final Condition condition = lock.newCondition();

            // cache the condition for any other thread the needs to wait on the same cache-key.
            waiters.put(cacheKey, new WaitEntry(cacheKey, condition));
            return condition;

        } finally {
            lock.unlock();
        }
    }

    private String buildKey(final String srcAddress, final int srcPort) {
        return String.format("%s:%d", srcAddress, srcPort);
    }
}
