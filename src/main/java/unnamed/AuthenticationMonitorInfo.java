package unnamed;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Records a request that drew a 401 or 407, with a hit count. Identity is ip, url and userAgent
 * only. id, reason and hits do not affect equality.
 */
public class AuthenticationMonitorInfo {

    private static final String LOG_TAG = "AuthenticationMonitorInfo";
    
    /**
     * Reason for monitoring an entry, shown as the HTTP status code (401 or 407).
     */
    public enum Reason{
        SITE_AUTHENTICATION("401"),
        PROXY_AUTHENTICATION("407");
        
        private final String code;
        Reason(String code) {
            this.code = code;
        }
        
        @Override
        public String toString() {
            return code;
        }
    }

    private final int id;
    private final String ip;
    private final String url;
    private final String userAgent;
    private final Reason reason;
    private final AtomicLong hits = new AtomicLong(0);
    private final Instant createdAt;

    private boolean disabled;
    /**
     * Instant.MIN means the entry has not been seen yet.
     */
    private Instant lastSeen = Instant.MIN;

    /**
     * Shared by all instances. The first id handed out is 1.
     */
    private static final AtomicInteger ID_COUNTER = new AtomicInteger();

    /**
     * Creates a placeholder entry without id, IP, URL or user agent.
     */
    private AuthenticationMonitorInfo(){
        // The -1 id and Instant.MIN timestamp mark a placeholder entry.
        id = -1;
        ip = null;
        url = null;
        userAgent = null;
        reason = Reason.PROXY_AUTHENTICATION;
        createdAt = Instant.MIN;
    }

    /**
     * Create an instance of the AuthenticationMonitorInfo class.
     *
     * @param ip The client's IP.
     * @param url The HTTP requests URL.
     * @param userAgent The HTTP requests user agent.
     * @param reason The reason we need more info on this request.
     */
    public AuthenticationMonitorInfo(String ip, String url, String userAgent, Reason reason) {
        this.id = ID_COUNTER.incrementAndGet();
        this.ip = ip;
        this.url = url;
        this.userAgent = userAgent;
        this.reason = reason;
        this.createdAt = Instant.now();
    }
      
    public int getId() {
        return id;
    }

    /**
     * @return the client's IP;
     */
    public String getIp() { return ip; }

    /**
     * @return the HTTP requests URL;
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the HTTP requests user agent;
     */
    public String getUserAgent() {
        return userAgent;
    }
    
    public Reason getReason(){
        return reason;
    }
    
    /**
     * Hits are atomic, so concurrent requests each count. lastSeen and disabled are plain fields.
     */
    public long incrementHits() {
        return hits.incrementAndGet();
    }
    
    public void setHits(long hitCount) {
        hits.set(hitCount);
    }
    
    public long getHits() {
        return hits.get();
    }

    public Instant getLastSeen() {
        return lastSeen;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }
    
    public void setLastSeen(Instant lastSeen) {
        this.lastSeen = lastSeen;
    }
    
    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals. Two entries that differ only in reason are equal
        // and hash alike.
        int hash = 5;
        hash = 83 * hash + Objects.hashCode(this.ip);
        hash = 83 * hash + Objects.hashCode(this.url);
        hash = 83 * hash + Objects.hashCode(this.userAgent);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AuthenticationMonitorInfo other = (AuthenticationMonitorInfo) obj;
        if (!Objects.equals(this.ip, other.ip)) {
            return false;
        }
        if (!Objects.equals(this.url, other.url)) {
            return false;
        }
        return Objects.equals(this.userAgent, other.userAgent);
    }

    @Override
    public String toString() {
        return "AuthenticationMonitorInfo{" + "ip=" + ip + ", url=" 
            + url + ", useragent=" + userAgent + ", reason=" + reason + '}';
    }
}
