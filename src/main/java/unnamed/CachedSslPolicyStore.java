/*
 * Wraps an SslPolicyStore and caches getByName lookups, up to 100 entries for at most a minute
 * each. Rule matching, offset reads, counts, imports and filters pass to the delegate uncached, so
 * they see the delegate's current data. add, update and remove write through and then drop the
 * cache entry keyed by the item's uidGet().
 */
package unnamed;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import wc.utils.policy.policyDataSSL;

/**
 * Decorator adding a short-term cache to a <code>SslPolicyStore</code>.
 *
 */
public class CachedSslPolicyStore implements SslPolicyStore {

    private static final int CACHE_SIZE = 100;

    /**
     * Values are Optional because Guava caches reject null. An absent value records that the
     * delegate had no policy under that name.
     */
    private final LoadingCache<String, Optional<policyDataSSL>> cache;
    private final SslPolicyStore delegate;

    public CachedSslPolicyStore(SslPolicyStore delegate) {
        this.delegate = delegate;

        // With equal one-minute access and write expiry, the write limit applies first, so
        // repeated reads cannot keep an old policy cached beyond a minute.
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(CACHE_SIZE)
                .expireAfterAccess(1, TimeUnit.MINUTES)
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .build(
                        new CacheLoader<String, Optional<policyDataSSL>>() {
                            @Override
                            public Optional<policyDataSSL> load(String name) {
                                return Optional.fromNullable(delegate.getByName(name));
                            }
                        });
        
    }

    @Override
    public boolean matchesRule(String logon, String domain, int integer) {
        return delegate.matchesRule(logon, domain, integer);
    }

    @Override
    public boolean matchesRuleById(long sslPolicyId, String logon, String domain, int integer) {
        return delegate.matchesRuleById(sslPolicyId, logon, domain, integer);
    }

    @Override
    public policyDataSSL get(int i) {
        return delegate.get(i);
    }

    @Override
    public policyDataSSL getByName(String name) {
        // getUnchecked loads on a miss. A checked exception from the loader arrives wrapped in
        // UncheckedExecutionException instead of being declared.
        return cache.getUnchecked(name).orNull();
    }

    @Override
    public void remove(policyDataSSL ssl) {
        delegate.remove(ssl);
        // Invalidating after the delegate call stops a read between the two steps from caching the
        // removed policy.
        cache.invalidate(ssl.uidGet());
    }

    @Override
    public void update(policyDataSSL ssl) {
        delegate.update(ssl);
        cache.invalidate(ssl.uidGet());
    }

    @Override
    public void add(policyDataSSL ssl) {
        delegate.add(ssl);
        cache.invalidate(ssl.uidGet());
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
    public Collection<policyDataSSL> filter(PolicyStore.Defaults name) {
        return delegate.filter(name);
    }

    @Override
    public void reset() {
        delegate.reset();
    }

}
