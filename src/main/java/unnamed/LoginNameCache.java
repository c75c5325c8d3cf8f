/*
 * Caches string values keyed by address strings in a Guava cache that drops each entry a fixed
 * number of minutes after it was written. It also keeps a sorted list of addresses that must not
 * be cached. Every purge from the cache is reported through onRemoval. Changing the lifetime swaps
 * in a new empty cache. Changes to the ignored list also invalidate those addresses' cache
 * entries, and all ignored-list access goes through the lock.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import wc.utils.logging.logging;

public class LoginNameCache implements RemovalListener<String, String>{

    private static String loggerName = LoginNameCache.class.getSimpleName();
    
    /**
     * Called by the cache for every removal, including expiry, explicit invalidation and the
     * invalidateAll done when the lifetime changes.
     */
    @Override
    public void onRemoval(RemovalNotification<String, String> rn){
      //a cached entry was purged for some reason.
      if (logging.getInstance().pproxyReady()) {
          logging.getInstance().pproxy(loggerName, "onRemoval", 
                  "Cached Entry Purged: " + rn.getKey()+"->"+rn.getValue());
      }
    }
    
    public enum CacheMode{
       DISABLED("disabled"),
       ENABLED("enabled"), 
       PRIMARY("primary");

       private String value;

       private CacheMode(String value) {
           this.value = value;
       }

       public String getValue() {
           return value;
       }
       /**
        * Exact, case-sensitive match on the lower-case value; null or anything unknown, such as
        * "Enabled", gives ENABLED.
        */
       public static CacheMode fromValue(String v){
           for (CacheMode m : CacheMode.values()){
               if (m.getValue().equals(v)){
                   return m;
               }
           }
           //default mode is enabled
           return CacheMode.ENABLED;
       }
   }

    /**
     * Expire after 15 minutes regardless of activity.
     */
    private long expiryMinutes = 15;
    
    private Cache<String,String> cache;
     
    /** Default is for nothing to be ignored */
    private TreeSet<String> ignoredAddresses = new TreeSet<>();

    /** Guards access to the ignored list. */
    private TrackingSemaphore lock = new TrackingSemaphore(100);

    public LoginNameCache(){
        this.cache = this.buildCache(this.expiryMinutes);
    }
    
    /**
     * Registers this object as the removal listener, so every cache built here reports to
     * onRemoval.
     */
    private Cache buildCache(long expiryMins){
        return CacheBuilder.newBuilder()
            .removalListener(this)
            //regardless of access, expires the given minutes after creation
            .expireAfterWrite(expiryMins, TimeUnit.MINUTES)
            .build();
    }

    public long getExpiryMinutes(){
        return this.expiryMinutes;
    }

    public void setExpiryMinutes(long expiry){
        // An equal value is a no-op. Otherwise cached entries are discarded rather than moved, and
        // a reference taken earlier from getCache still points at the old, emptied cache.
        if (expiry != this.expiryMinutes){
            this.expiryMinutes = expiry;
            
            Cache old = this.cache;
            
            //replace
            this.cache = this.buildCache(this.expiryMinutes);
            
            //clear out any existing
            old.invalidateAll();
        }
    }

    public Cache<String, String> getCache(){
        return this.cache;
    }

    /**
     * Get the IP's that should not be cached if seen.
     */
    public Set<String> getIgnoredList(){
        // Returns a sorted copy made under the lock, so callers can iterate or change it without
        // touching the shared set.
        Set<String> result = new TreeSet<>(); 
        
        this.lock.acquireUninterruptibly(1);
        
        try{
            result.addAll(this.ignoredAddresses);
        }finally{
            this.lock.release(1);
        }
        
        return result;
    }

    /**
     * Check if the IP address is in the Do Not Cache list, and log at pproxy log
     * level if so.
     * @param ip
     */
    public boolean isIgnored(String ip){
        boolean result = false;
        String methodName = "checkIgnoredList";

        lock.acquireUninterruptibly(1);
        
        try{

            // When the address is found, the log line includes the whole ignored list.
            result = this.ignoredAddresses.contains(ip);
            if (result){
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(loggerName, methodName, 
                            "IP \""+ip+"\" listed in the do not cache list."+
                                    this.ignoredAddresses);
                }
            }

        }finally{
            lock.release(1);
        }

        return result;
    }

    /**
     * Add the address to the ignored list, and immediately invalidate any
     * cache entries for that address.
     * @param ip
     */
    public void addIgnored(String ip){        
        lock.acquireUninterruptibly();
        
        try{
            // Adding an address already present leaves the set unchanged but still invalidates its
            // cache entry.
            this.ignoredAddresses.add(ip);
            
            //if it's in the cache, clear it out.
            this.cache.invalidate(ip);
        }finally{
            lock.release();
        }
    }
    
    /**
     * Set the complete ignored IP list. This will invalidate any IP's from
     * the cache that are added to the ignored list.
     * 
     * @param ips if null, nothing done.
     */
    public void setIgnoredList(Set<String> ips){
        // A null set is ignored and an empty set clears the list. Only the new addresses are
        // invalidated; addresses dropped from the list simply become cacheable again.
        if (ips != null){
            lock.acquireUninterruptibly();
            
            try{
                this.ignoredAddresses.clear();
                this.ignoredAddresses.addAll(ips);

                this.cache.invalidateAll(this.ignoredAddresses);

            }finally{
                lock.release();
            }
        }
    }
    
    public String ignoredListAsString(){
        StringBuilder sb = new StringBuilder();
        
        this.lock.acquireUninterruptibly(1);

        try{
            for (String s : this.ignoredAddresses){
                sb.append(s).append(",");
            }
        }finally{
            this.lock.release(1);
        }
        
        //remove last comma
        int size = sb.length();   
        if (size > 0){
            sb.deleteCharAt(size - 1);
        }
        
        return sb.toString();
    }
}
