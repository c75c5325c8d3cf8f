/*
 * Tracks monitored authentication requests in two in-memory Guava caches keyed by the same IP, URL
 * and user-agent string. add stores an entry; getInfo, findById, getAll and getSorted read entries
 * back; markCleared moves a key from the info cache into the clearance cache that isCleared
 * checks. Info entries expire a fixed time after they are written, while clearance flags expire
 * after five minutes without access.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class DefaultAuthenticationMonitor implements AuthenticationMonitor {

    private static final String LOG_TAG = "AuthenticationMonitorService";
    private static final String SEPARATOR = new Character((char) 2).toString();
    private final Cache<String, AuthenticationMonitorInfo> infoCache;
    private final Cache<String, Boolean> clearanceCache;

    /**
     * Constructs a new default authentication monitor.
     */
    public DefaultAuthenticationMonitor() {
        // Expiry is in minutes, read from the system property, or 10 when it is unset; a
        // non-numeric value makes Integer.parseInt throw here and construction fails.
        this.infoCache = CacheBuilder.newBuilder()
                .initialCapacity(1000)
                .expireAfterWrite(Integer.parseInt(System.getProperty(
                    "wc.proxy.authentication.monitor.expiration", "10")), 
                    TimeUnit.MINUTES).build();

        this.clearanceCache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .expireAfterAccess(5, TimeUnit.MINUTES).build();
    }

    /**
     * Builds authentication info key.
     * @param ip IP address.
     * @param url URL.
     * @param userAgent User-agent.
     * @return The key.
     */
    private String buildKey(String ip, String url, String userAgent) {
        return String.format("%s%s%s%s%s", ip, SEPARATOR, url, SEPARATOR, userAgent);
    }

    @Override
    public boolean isCleared(String ip, String url, String user_agent) {
        try {
            // On a miss the loader returns false and Guava also stores that false under the key,
            // so unknown keys take space in the clearance cache until they expire or are evicted.
            return this.clearanceCache.get(buildKey(ip, url, user_agent),
                () -> false);
        } catch (ExecutionException ex) {
            if (AppLogger.getInstance().errorReady()) {
                AppLogger.getInstance().error(LOG_TAG, "isCleared", String.format(
                    "ERROR: Checking clearance of %s %s %s. %s", ip, url, user_agent, ex));
            }
            return false;
        }
    }

    @Override
    public Optional<AuthenticationMonitorInfo> getInfo(String ip, String url, String user_agent) {
        return Optional.ofNullable(this.infoCache.getIfPresent(buildKey(ip, url, user_agent)));
    }

    @Override
    public Optional<AuthenticationMonitorInfo> findById(int id) {
        // Scans every cached entry, so the cost grows with the size of the cache.
        return this.infoCache.asMap().values().parallelStream()
            .filter(AuthenticationMonitorInfo -> AuthenticationMonitorInfo.getId() == id)
            .findFirst();
    }

    @Override
    public void add(AuthenticationMonitorInfo info) {
        // A second add with the same IP, URL and user agent replaces the stored entry and restarts
        // its write-based expiry.
        this.infoCache.put(buildKey(info.getIp(), info.getUrl(), info.getUserAgent()),
            info);
    }

    @Override
    public void markCleared(AuthenticationMonitorInfo info) {
        String key = buildKey(info.getIp(), info.getUrl(), info.getUserAgent());
        this.clearanceCache.put(key, true);
        this.infoCache.invalidate(key);
    }

    @Override
    public void clearAll() {
        // Only the info cache is emptied; clearance flags set by markCleared remain.
        this.infoCache.invalidateAll();
    }

    @Override
    public Collection<AuthenticationMonitorInfo> getAll() {
        return new HashSet<>(Collections.unmodifiableCollection(this.infoCache.asMap().values()));
    }

    @Override
    public Collection<AuthenticationMonitorInfo> getSorted(MonitorInfoSort sort) {
        return this.infoCache.asMap().values().stream()
            .sorted(MonitorInfoComparatorFactory.forSortOptions(sort))
            .collect(Collectors.toList());
    }
}
