/*
 * A caching decorator at the entry level: lookupEntries results from the wrapped list are cached
 * per key for up to 1000 keys. Because it extends the abstract list, the inherited load and lookup
 * flows run here. Ranking calls this class's cached lookupEntries, and parsed rules reach the
 * delegate through addEntry. Initialization, entry counting, the loaded check and the priority
 * come straight from the delegate. The cache is cleared when initialization starts, after loading
 * completes, on refresh and on config problem reports.
 */
package unnamed;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * An AbstractWavecrestList decorator that caches entry lookups of the wrapped list.
 */
public class CachingWavecrestList extends AbstractWavecrestList {
    private static final int CACHE_SIZE = 1000;

    private final AbstractWavecrestList delegate;
    private final LoadingCache<String, Collection<ListEntry<?>>> cache;

    public CachingWavecrestList(ListStatus processState, AbstractWavecrestList delegate) {
        super(processState);
        this.delegate = delegate;
        cache = CacheBuilder.newBuilder()
                .maximumSize(CACHE_SIZE)
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .expireAfterAccess(1, TimeUnit.MINUTES)
                .build(new CacheLoader<String, Collection<ListEntry<?>>>() {
                    @Override
                    public Collection<ListEntry<?>> load(String s) {
                        return delegate.lookupEntries(s);
                    }
                });
    }

    @Override
    public int getPriority() {
        // Forwarding the priority means rules parsed by this wrapper are stamped with the
        // delegate's priority.
        return delegate.getPriority();
    }

    @Override
    public LoadResult initialize(ListConfig config) throws Exception {
        cache.invalidateAll(); // Invalidate on start loading
        // The listener is registered only after the delegate's initialize returns. An exception
        // there propagates to the base load, which marks this wrapper's status as ERROR.
        LoadResult loadResult = delegate.initialize(config);
        config.addListener(this::onProblem);
        return loadResult;
    }

    @Override
    public void release() {
        delegate.release();
    }

    @Override
    public void addEntry(ListEntry<?> entry) {
        delegate.addEntry(entry);
    }

    @Override
    public long getEntryCount() {
        return delegate.getEntryCount();
    }

    @Override
    public boolean isLoaded() {
        return delegate.isLoaded();
    }

    @Override
    public void onComplete() {
        // The delegate completes first, so the cache is cleared only once the delegate has
        // finished its completion step, and later lookups see the loaded data.
        delegate.onComplete();
        cache.invalidateAll(); // Invalidate on stop loading
    }

    @Override
    public Collection<ListEntry<?>> lookupEntries(String key) {
        // A cache miss calls the delegate's lookupEntries for that key, and the returned
        // collection is reused for up to a minute.
        return cache.getUnchecked(key);
    }

    private void onProblem(ListConfig.ConfigOption configOption, String simpleName) {
        cache.invalidateAll();
    }

    @Override
    public void refresh(ListConfig config) {
        cache.invalidateAll();
        delegate.refresh(config);
    }
}
