package unnamed;

import java.util.Collection;
import java.util.Optional;

/**
 * Tracks requests that drew authentication challenges, keyed by IP, URL and user agent, and
 * records which of them have been cleared.
 */
public interface AuthenticationMonitor {
    
    /**
     * Adds specified entry to authentication monitor.
     * @param infoEntry The entry to add.
     */
    void add(AuthenticationMonitorInfo infoEntry);
    
    /**
     * Marks the entry as cleared.
     * @param infoEntry The entry to clear.
     */
    void markCleared(AuthenticationMonitorInfo infoEntry);
    
    /**
     * Clears all information collected by monitor.
     */
    void clearAll();
    
    /**
     * Returns all authentication monitor info entries.
     * @return All authentication monitor info entries.
     */
    Collection<AuthenticationMonitorInfo> getAll();
    
    /**
     * Returns the entries ordered by the comparator chosen for the sort options.
     */
    Collection<AuthenticationMonitorInfo> getSorted(MonitorInfoSort sort);
    
    /**
     * Returns the authentication info matching specified parameters 
     * if available.
     * 
     * @param ip the IP address.
     * @param url the url.
     * @param user_agent the user-agent.
     * @return the matching entry, if present.
     */
    Optional<AuthenticationMonitorInfo> getInfo(String ip, String url, String user_agent);
    
    /**
     * Finds an authentication info entry by id.
     * 
     * @param id the id.
     * @return the entry.
     */
    Optional<AuthenticationMonitorInfo> findById(int id);
    
    /**
     * Returns true if the entry of specified parameters has been cleared.
     * @param ip The IP address.
     * @param url The URL.
     * @param user_agent The user-agent.
     * @return True if entry is cleared.
     */
    boolean isCleared(String ip, String url, String user_agent);
}
