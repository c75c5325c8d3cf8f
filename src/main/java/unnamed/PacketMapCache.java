/*
 * Keeps a process-wide, short-lived map from a destination address and port to a source address,
 * backed by a Guava cache, and answers lookups either with the stored address or with a host name
 * resolved from it.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import wc.utils.logging.logging;

public final class PacketMapCache {

    private static final String TAG = "packetMap";
    private static final PacketMapCache INSTANCE = new PacketMapCache();
    private final Cache<String, String> cache;

    public static final PacketMapCache getInstance() {
        return INSTANCE;
    }

    private PacketMapCache() {
        // Holds at most 100000 entries, each dropped 30 seconds after it was last written;
        // recordStats is needed for getCacheStats to report hit and miss counts.
        cache = CacheBuilder.newBuilder().maximumSize(100000).expireAfterWrite(30, TimeUnit.SECONDS).recordStats().build();
    }

    private String toKey(String destinationAddress, int destinationPort) {
        return String.format("%s:%d", destinationAddress, destinationPort);
    }

    public void store(String destinationAddress, int destinationPort, String sourceAddress) {
        cache.put(toKey(destinationAddress, destinationPort), sourceAddress);
    }

    public String lookup(String destinationAddress, int destinationPort) {
        return cache.getIfPresent(toKey(destinationAddress, destinationPort));
    }

    public String getDestinationHost(String destinationAddress, int destinationPort) {
        final String key = toKey(destinationAddress, destinationPort);
        final String sourceAddress = cache.getIfPresent(key);
        if (null != sourceAddress) {

            try {
                // getHostName may perform a reverse name-service query, so this call can block;
                // null comes back both for a cache miss and for an UnknownHostException.
                return InetAddress.getByName(sourceAddress).getHostName();

            } catch (UnknownHostException e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(TAG, "getDestinationHost", String.format("Unable to Lookup Host (%s). %s", sourceAddress, e));
                }
                return null;
            }
        }
        return null;
    }

    public String getCacheStats() {
        return String.format("Current Size: (%d). Stats: %s", cache.size(), cache.stats());
    }
}
