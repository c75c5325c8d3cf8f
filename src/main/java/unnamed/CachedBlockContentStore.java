/*
 * Wraps another PolicyContentRepository and caches only getByName lookups, each for at most one
 * minute. Writes go to the delegate first and then drop the affected cache entry. Every other call
 * passes straight through uncached.
 */
package unnamed;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import wc.utils.policy.policyDataBlockContent;

/**
 * Decorator adding a short-term cache to a <code>PolicyContentRepository</code>.
 *
 */
public class CachedBlockContentStore implements PolicyContentRepository {

    
    /**
     * Upper bound on cached names. Guava evicts entries beyond it, so a miss just costs one more
     * delegate lookup.
     */
    private static final int MAX_SIZE = 1000;
    private PolicyContentRepository delegate;
    private LoadingCache<String, Optional<policyDataBlockContent>> cache;

    public CachedBlockContentStore(PolicyContentRepository delegate) {
        this.delegate = delegate;

        // Both expiries are one minute. Because an entry's last access is never earlier than its
        // write, the write limit decides: each entry lives at most a minute, even under steady
        // reads.
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterAccess(1, TimeUnit.MINUTES)
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .build(
                        new CacheLoader<String, Optional<policyDataBlockContent>>() {
                            @Override
                            public Optional<policyDataBlockContent> load(String name) {
                                // Guava caches cannot hold null, so a missing item is stored as an
                                // absent Optional. That miss is cached too, and getByName returns
                                // null until it expires or is invalidated.
                                return Optional.fromNullable(delegate.getByName(name));
                            }
                        });
    }

    @Override
    public policyDataBlockContent getByName(String name) {
        return cache.getUnchecked(name).orNull();
    }

    @Override
    public policyDataBlockContent get(int offset) {
        return delegate.get(offset);
    }

    @Override
    public void remove(policyDataBlockContent blockContent) {
        // The delegate is called first and the cache invalidated afterwards. The other way round,
        // a read in between could reload and cache the old item. The entry dropped is the one
        // keyed by uidGet().
        delegate.remove(blockContent);
        cache.invalidate(blockContent.uidGet());
    }

    @Override
    public void update(policyDataBlockContent blockContent) {
        delegate.update(blockContent);
        cache.invalidate(blockContent.uidGet());
    }

    @Override
    public void add(policyDataBlockContent blockContent) {
        delegate.add(blockContent);
        cache.invalidate(blockContent.uidGet());
    }

    @Override
    public int count() {
        return delegate.count();
    }

    @Override
    public void importEntries(String uid, String type, List strings, String action) {
        delegate.importEntries(uid, type, strings, action);
    }

    @Override
    public void register(String type, String uid, String action, String importId) {
        delegate.register(type, uid, action, importId);
    }

    @Override
    public Collection<policyDataBlockContent> filter(PolicyStore.Defaults name) {
        return delegate.filter(name);
    }

    @Override
    public void reset() {
        delegate.reset();
    }

}
