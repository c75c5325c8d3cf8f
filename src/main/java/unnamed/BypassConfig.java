/*
 * Holds one entry that lets traffic matching a URL and user agent skip authentication, along with
 * a username, a reason, a blocked flag and usage stats. Each instance built through a public
 * constructor takes the next value of a shared static counter as its ID. Equality and hashing use
 * only the URL and user agent. Callers update the hit count and last-used time through
 * incrementHitCount and setLastUsed, and resetStats clears both together.
 */
package unnamed;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stores authentication bypass details.
 *
 */
public class BypassConfig {
    
    private static final String loggerName = BypassConfig.class.getSimpleName();
    
    /**
     * Username stored when none is given; the literal "-" that the consolidation task matches
     * equals this value.
     */
    public static final String EMPTY_VALUE = "-";
    
    /**
     * A fixed ID.
     */
    private final int id;
    
    /**
     * URL of the site.
     */
    private String url;
    
    /**
     * Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.21 (KHTML, like
     * Gecko) Chrome/41.0.2228.0 Safari/537.21
     */
    private String userAgent;
    
    /**
     * Account1
     */
    private String username;
    
    /**
     * Reason for bypassing authentication
     */
    private BypassReason reason;

    /**
     * This particular bypass item has been blocked by an administrator. 
     */
    private boolean blocked;
    
    /**
     * Each reason prints as its short label rather than its constant name, so config toString and
     * reason sorting see labels; UNKNOWN prints as an empty string.
     */
    public enum BypassReason{
        UNKNOWN(""), 
        LIST("List"),
        CONNECTION_CLOSE("Closed"),
        SITE_AUTHENTICATION("401"),
        PROXY_AUTHENTICATION("407"),
        USER("User"),
        REAUTH("Re-Auth"),
        AUTH_FAIL("Auth Fail"),
        CONSOLIDATE("System");
        
        private final String label;

        private BypassReason(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
   };

    /**
     * Number of times traffic matching this configuration (URL, username and
     * agent) was allowed to bypass authentication. 
     */
    private final AtomicLong hitCount = new AtomicLong(0);

    /**
     * Last time traffic matching this configuration (URL, username and agent) 
     * was allowed to bypass authentication.
     */
    private Instant lastUsed = Instant.MIN;

    /**
     * The central ID generator.
     */
    private static final AtomicInteger idSequence = new AtomicInteger();
    
    /**
     * Leaves id at -1 and draws no number from the shared sequence.
     */
    private BypassConfig() {
        this.id = -1;
    }

    /**
     * Validate the contents of the URL for a bypass configuration.
     * @param url
     */
    private void validateUrl(String url) {
        // Rejects any URL containing a double quote; a null URL fails here with a
        // NullPointerException before any field is set, and setUrl calls this too so the rule
        // still holds after edits.
        if (url.contains("\"")) {
            throw new IllegalArgumentException(String.format("URL (%s) cannot contain \"", url));
        }
    }
    
    public BypassConfig(String url, String useragent, BypassReason reason) {
        validateUrl(url);
        // Each call takes the next value of the shared sequence, so the first entry created gets 1
        // and later ones count up from there.
        this.id = BypassConfig.idSequence.incrementAndGet();
        this.url = url;
        this.userAgent = useragent;
        this.reason = reason;
        // Entries built this way carry the "-" username, which is the form the consolidation task
        // creates and is allowed to remove.
        this.username = EMPTY_VALUE;
    }
    
    /**
     * Create a new bypass entry.
     * @param url
     * @param useragent
     * @param username
     * @param reason 
     */
    public BypassConfig( String url, String useragent, String username, BypassReason reason){
        validateUrl(url);
        this.id = BypassConfig.idSequence.incrementAndGet();
        this.url = url;
        this.userAgent = useragent;
        this.reason = reason;
        this.username = username;
    }

    /**
     * Makes the entry look never used: count 0 and lastUsed back to Instant.MIN, which sorts
     * before every real time in the byTime comparator.
     */
    public void resetStats(){
        this.hitCount.set(0);
        this.lastUsed = Instant.MIN;
    }
    
    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getUsername() {
        return username;
    }

    public BypassReason getReason() {
        return reason;
    }

    public void setUrl(String url) {
        validateUrl(url);
        this.url = url;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setReason(BypassReason reason) {
        this.reason = reason;
    }

    /**
     * Increments the bypass hit count tracker for this bypass configuration.
     * @return The new count
     */
    public long incrementHitCount() {
        // Atomic, so concurrent hits are all counted; lastUsed is a plain field and is not touched
        // here.
        return this.hitCount.incrementAndGet();
    }

    public void setHitCount(long count){
        this.hitCount.set(count);
    }
    
    public long getHitCount() {
        return this.hitCount.get();
    }

    public Instant getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(Instant lastUsed) {
        this.lastUsed = lastUsed;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
    
    @Override
    public int hashCode() {
        // Hashes only URL and user agent to match equals, so two entries that differ only in
        // username, reason, ID, blocked state or stats are equal and hash the same.
        int hash = 7;
        hash = 41 * hash + Objects.hashCode(this.url);
        hash = 41 * hash + Objects.hashCode(this.userAgent);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class check, so an instance of a subclass never equals a BypassConfig.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BypassConfig other = (BypassConfig) obj;
        if (!Objects.equals(this.url, other.url)) {
            return false;
        }
        if (!Objects.equals(this.userAgent, other.userAgent)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Leaves out the ID, hit count, last use and blocked state.
        return "BypassConfig{" + "url=" + url + ", useragent=" + userAgent + 
                ", username=" + username + ", reason=" + reason + '}';
    }
}
