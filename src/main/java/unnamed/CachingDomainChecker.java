/*
 * Wraps a SetStore so that addAll results are cached. Each entry list is reduced to a set and
 * joined with spaces into a key, and the delegate's addAll runs only when that key is not already
 * cached. Cached answers expire 12 seconds after their last write or read, and at most 10000 keys
 * are kept. All other calls pass through to the delegate; setAll, clear and reset drop the whole
 * cache, and export drops only the key of the rejected set.
 */
package unnamed;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class CachingDomainChecker implements SetStore {
    
    private static final int MAX_SIZE = 10000;
    private static final int EXPIRE_SECONDS = 12;

    private SetStore delegate;
    private LoadingCache<String, Boolean> cache;

    public CachingDomainChecker(SetStore store) {
        delegate = store;
        cache = CacheBuilder.newBuilder()
                .maximumSize(MAX_SIZE)
                .expireAfterWrite(EXPIRE_SECONDS, TimeUnit.SECONDS)
                .expireAfterAccess(EXPIRE_SECONDS, TimeUnit.SECONDS)
                .build(new CacheLoader<String, Boolean>() {
                    @Override
                    public Boolean load(String key) {
                        return delegate.addAll(splitKey(key));
                    }
                });
    }

    @Override
    public JSONArray toJson() throws JSONException {
        return delegate.toJson();
    }

    /**
     * Duplicates are removed before keying, so [a, b, a] and [a, b] reach the same cached answer.
     * A repeated call inside the expiry window returns the first answer without reaching the
     * delegate.
     */
    @Override
    public boolean addAll(List<String> entries) {
        String key = joinKey(new HashSet<>(entries));
        return cache.getUnchecked(key);
    }

    private String joinKey(Set<String> data) {
        StringBuilder b = new StringBuilder();
        Iterator<String> iter = data.iterator();
        while (iter.hasNext()) {
            String str = iter.next();
            b.append(str);
            if (iter.hasNext()) {
                b.append(" ");
            }
        }
        return b.toString();
    }

    /**
     * Rebuilds the list that the loader hands to the delegate by splitting the key on single
     * spaces.
     */
    private List<String> splitKey(String key) {
        return Arrays.asList(key.split(" "));
    }

    @Override
    public void setAll(Set<String> entries) {
        delegate.setAll(entries);
        cache.invalidateAll();
    }

    @Override
    public void clear() {
        delegate.clear();
        cache.invalidateAll();
    }
    
    @Override
    public Set<String> getAll() {
        return delegate.getAll();
    }

    @Override
    public String export(Set<String> rejects) {
        cache.invalidate(joinKey(rejects));
        return delegate.export(rejects);
    }

    @Override
    public void reset() {
        delegate.reset();
        cache.invalidateAll();
    }
}
