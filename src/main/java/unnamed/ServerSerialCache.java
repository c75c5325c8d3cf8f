/*
 * Caches serial number lookups by port and by IP name, loading misses from the default access
 * service and the policy index respectively. Each cache keeps up to 10000 entries and drops them
 * 24 hours after their last write or read.
 */
package unnamed;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

public class ServerSerialCache {
    private static final int MAX_ENTRIES = 10000;
    private static final int TTL_HOURS = 24;
    
    private final LoadingCache<Integer, String> nameByPortCache = CacheBuilder.newBuilder()
            .maximumSize(MAX_ENTRIES)
            .expireAfterWrite(TTL_HOURS, TimeUnit.HOURS)
            .expireAfterAccess(TTL_HOURS, TimeUnit.HOURS)
            .build(new CacheLoader<Integer, String>() {

                @Override
                public String load(Integer key) {
                    return ServiceLocator.getDefaultAccess().lookupSerialByPort(key.intValue());
                }
            });
    
    private final LoadingCache<String, String> nameCache = CacheBuilder.newBuilder()
            .maximumSize(MAX_ENTRIES)
            .expireAfterWrite(TTL_HOURS, TimeUnit.HOURS)
            .expireAfterAccess(TTL_HOURS, TimeUnit.HOURS)
            .build(new CacheLoader<String, String>() {

                @Override
                public String load(String key) {
                    return ServiceLocator.getPolicyIndex().lookupSerialByIp(key);
                }
            });

    public boolean isValid(String serialNumber) {
        return true;
    }

    /**
     * Guava rejects a null from the loader with InvalidCacheLoadException. Turning that into null
     * means unknown names are not cached and are looked up again on the next call. Other loader
     * failures are not caught here.
     */
    public String lookupName(String ipAddressName) {
        try {
            return nameCache.getUnchecked(ipAddressName);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            return null;
        }
    }

    /**
     * Same null handling as lookupName, applied to the port cache.
     */
    public String lookupSerial(int portNumber) {
        try {
            return nameByPortCache.getUnchecked(portNumber);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            return null;
        }
    }

}
