/*
 * A decorator that caches the whole result of the wrapped list's lookup per key string, keeping up
 * to 1000 keys. Lookups and firstMatch are served from the cache, and every other call is
 * forwarded to the wrapped list. The cache is emptied on load, stop and refresh, and whenever the
 * config reports a problem, so stale results do not outlive a reload.
 */
package unnamed;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A WavecrestList decorator that caches lookups of the wrapped list.
 */
public class CachingList implements WavecrestList {
    private static final int CACHE_SIZE = 1000;

    private final WavecrestList delegate;
    private final LoadingCache<String, Map<Integer, ListEntry<?>>> cache;

    public CachingList(WavecrestList delegate) {
        this.delegate = delegate;
        // With both expiries set to one minute, an entry read every few seconds is still dropped
        // one minute after it was written, because the write timer is not reset by access.
        cache = CacheBuilder.newBuilder()
                .maximumSize(CACHE_SIZE)
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .expireAfterAccess(1, TimeUnit.MINUTES)
                .build(new CacheLoader<String, Map<Integer, ListEntry<?>>>() {
                    @Override
                    public Map<Integer, ListEntry<?>> load(String s) {
                        return delegate.lookup(s);
                    }
                });
    }

    @Override
    public void setFallback(WavecrestList fallback) {
        delegate.setFallback(fallback);
    }

    @Override
    public void clearFallback() {
        delegate.clearFallback();
    }

    @Override
    public ListEntry<?> firstMatch(String s) {
        // Takes the first value in the cached map's iteration order, so which entry counts as the
        // first match depends on the ordering of the map the delegate returned.
        return lookup(s).values().stream().findFirst().get();
    }

    @Override
    public Map<Integer, ListEntry<?>> lookup(String s) {
        return cache.getUnchecked(s);
    }

    @Override
    public void load(ListConfig config) {
        // The cache is cleared before loading and again after, so results cached while the
        // delegate was loading are not kept.
        cache.invalidateAll(); // Invalidate on start loading
        delegate.load(config);
        config.addListener(this::onProblem);
        cache.invalidateAll(); // Invalidate on stop loading
    }

    @Override
    public void stop() {
        delegate.stop();
        cache.invalidateAll();
    }

    @Override
    public void refresh(ListConfig config) {
        cache.invalidateAll();
        delegate.refresh(config);
    }

    private void onProblem(ListConfig.ConfigOption configOption, String simpleName) {
        cache.invalidateAll();
    }
}
