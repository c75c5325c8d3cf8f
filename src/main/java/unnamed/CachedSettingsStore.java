/*
 * Wraps ApplianceSettings with a one-minute, 100-entry cache over key reads done through
 * delegate.get. The block-message and EULA accessors read fixed keys through the same cache. Each
 * write goes to the delegate and then drops the keys it touched, so the next read reloads them.
 */
package unnamed;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Decorator adding a short-term cache to a <code>ApplianceSettings</code>.
 *
 */
public class CachedSettingsStore implements ApplianceSettings {

    private static final int CACHE_SIZE = 100;
    private ApplianceSettings delegate;
    private LoadingCache<String, Optional<String>> cache;

    public CachedSettingsStore(ApplianceSettings delegate) {
        this.delegate = delegate;
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(CACHE_SIZE)
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .expireAfterAccess(1, TimeUnit.MINUTES)
                .build(
                        new CacheLoader<String, Optional<String>>() {
                            @Override
                            public Optional<String> load(String key) {
                                // A missing setting is cached as absent, since Guava caches reject
                                // null values; get then returns null for it.
                                return Optional.fromNullable(delegate.get(key));
                            }
                        });

    }

    @Override
    public String getStringSetting() {
        return cache.getUnchecked("BLOCKWEBMESSAGE").orNull();
    }

    @Override
    public void setStringSetting(String key) {
        delegate.setStringSetting(key);
        cache.invalidate("BLOCKWEBMESSAGE");
    }

    @Override
    public boolean isDefaultSet() {
        boolean defaultSet = delegate.isDefaultSet();
        // Drops the cached block message after asking the delegate, so the next getStringSetting
        // reloads it from the delegate.
        cache.invalidate("BLOCKWEBMESSAGE");
        return defaultSet;
    }

    @Override
    public String describeSetting() {
        return delegate.describeSetting();
    }

    @Override
    public boolean isRegistered() {
        // parseBoolean is true only for "true" in any letter case. A missing key gives null, which
        // parses as false, so an unset acceptance reads as not registered.
        return Boolean.parseBoolean(cache.getUnchecked("EULA_ACCEPTANCE").orNull());
    }

    @Override
    public String get(String key) {
        return cache.getUnchecked(key).orNull();
    }

    @Override
    public void put(String key, String value) {
        delegate.put(key, value);
        cache.invalidate(key);
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public void putAll(Map<String, String> values) {
        delegate.putAll(values);
        // Only the keys in values are dropped; other cached settings stay until they expire.
        cache.invalidateAll(values.keySet());
    }

    @Override
    public boolean setEnabled(boolean eula) {
        cache.invalidate("EULA_ACCEPTANCE");
        return delegate.setEnabled(eula);
    }

}
