/*
 * Wraps another BlockRepository and serves name lookups from a bounded in-memory cache, passing
 * every other call straight through to the wrapped repository. On a cache miss, a name lookup
 * loads from the delegate. Writes go to the delegate first and then drop cached entries, so later
 * lookups reload.
 */
package unnamed;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import wc.utils.policy.policyDataBlock;

public class CachingPolicyRepository implements BlockRepository {

    private BlockRepository delegate;
    private LoadingCache<String, Optional<policyDataBlock>> cache;

    public CachingPolicyRepository(BlockRepository delegate) {
        this.delegate = delegate;
        // Holds at most 100 names. An entry expires one minute after it was written or last read,
        // so the write limit caps its life at one minute even if it is read often.
        cache = CacheBuilder.newBuilder().maximumSize(CACHE_MAX_SIZE).expireAfterAccess(1, TimeUnit.MINUTES).expireAfterWrite(1, TimeUnit.MINUTES).build(new CacheLoader<String, Optional<policyDataBlock>>() {
            @Override
            public Optional<policyDataBlock> load(String resource) {
                // Guava caches cannot hold null, so a name the delegate does not know is stored as
                // an absent Optional, and that miss is also remembered until it expires.
                return Optional.<policyDataBlock>fromNullable(CachingPolicyRepository.this.delegate.getByName(resource));
            }
        });
    }

    @Override
    public policyDataBlock getByName(String resource) {
        // getUnchecked loads through the delegate on a miss, and orNull turns a cached absent
        // value back into null for callers.
        return cache.getUnchecked(resource).orNull();
    }

    @Override
    public policyDataBlock get(int uid) {
        return delegate.get(uid);
    }

    @Override
    public void remove(policyDataBlock item) {
        delegate.remove(item);
        cache.invalidate(item.uidGet());
    }

    @Override
    public void update(policyDataBlock item) {
        delegate.update(item);
        // Clears every cached name, because the changed item may be cached under any name.
        cache.invalidateAll();
    }

    @Override
    public void add(policyDataBlock item) {
        delegate.add(item);
        cache.invalidate(item.uidGet());
    }

    @Override
    public int count() {
        return delegate.count();
    }

    @Override
    public void importEntries(String name, String desc, List values, String template) {
        delegate.importEntries(name, desc, values, template);
    }

    @Override
    public void register(String name, String desc, String templateName, String values) {
        delegate.register(name, desc, templateName, values);
    }

    @Override
    public Collection<policyDataBlock> filter(PolicyStore.Defaults defaults) {
        return delegate.filter(defaults);
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    private static final int CACHE_MAX_SIZE = 100;
}
