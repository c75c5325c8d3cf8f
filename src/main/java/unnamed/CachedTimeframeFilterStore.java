/*
 * Wraps a TimeframeFilterStore2 and caches only getFilterById, keyed by the boxed id, holding up
 * to 100 entries for at most one minute. Lookups by action or name, idOf and createFilter go
 * straight to the delegate. deleteFilter drops the one id it removed, while updateFilter clears
 * the whole cache.
 */
package unnamed;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import wc.utils.timeframes.filter.TimeframeFilter;

public class CachedTimeframeFilterStore implements TimeframeFilterStore2 {

    private static final int CACHE_SIZE = 100;
    private TimeframeFilterStore2 delegate;
    private final LoadingCache<Integer, Optional<TimeframeFilter>> cache;

    public CachedTimeframeFilterStore(TimeframeFilterStore2 delegate) {
        this.delegate = delegate;
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(CACHE_SIZE)
                .expireAfterAccess(1, TimeUnit.MINUTES)
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .build(
                        new CacheLoader<Integer, Optional<TimeframeFilter>>() {
                            @Override
                            public Optional<TimeframeFilter> load(Integer id) {
                                // An absent Optional stands for an id the delegate does not know,
                                // because Guava caches cannot hold null. getFilterById then
                                // returns null for that id until the entry expires.
                                return Optional.fromNullable(delegate.getFilterById(id));
                            }
                        });
    }

    @Override
    public TimeframeFilter getFilterById(int id) {
        return cache.getUnchecked(id).orNull();
    }

    @Override
    public TimeframeFilter findFilter(TimeframeFilter.Action action) {
        return delegate.findFilter(action);
    }

    @Override
    public Collection<TimeframeFilter> listFilters(TimeframeFilter.Action action) {
        return delegate.listFilters(action);
    }

    @Override
    public int idOf(TimeframeFilter filter) {
        return delegate.idOf(filter);
    }

    @Override
    public void deleteFilter(int id) {
        delegate.deleteFilter(id);
        // Dropped after the delete, so a read in between cannot cache the deleted filter again.
        cache.invalidate(id);
    }

    @Override
    public TimeframeFilter getFilterByName(String name) {
        return delegate.getFilterByName(name);
    }

    @Override
    public int createFilter(TimeframeFilter.Action action, long start, long end, String tfName) {
        return delegate.createFilter(action, start, end, tfName);
    }

    @Override
    public int updateFilter(TimeframeFilter.Action action, TimeframeFilter filter, String tfName) {
        int result = delegate.updateFilter(action, filter, tfName);
        // updateFilter receives a filter object instead of an id, so every cached entry is
        // dropped. For example, with ids 3 and 7 cached, updating either one leaves both to
        // reload.
        cache.invalidateAll();
        return result;
    }

    @Override
    public void reset() {
        delegate.reset();
    }

}
