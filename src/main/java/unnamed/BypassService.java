package unnamed;

import java.util.Collection;
import java.util.Optional;

/**
 * Interface for bypass service.
 */
public interface BypassService {
    
    /**
     * Implementations may discard the bypasses held in memory and re-read them from the store.
     */
    void reload();
    void updateBypass(int bypassId, BypassConfig newBypass);
    void removeBypass(int bypassId);
    void setBypassDisabled(int bypassId, boolean disabled);
    void addBypass(BypassConfig config);

    /**
     * Searches for bypass with specified ID.
     * @param bypassId The Bypass ID to search for.
     * @return The bypass.
     */
    Optional<BypassConfig> findById(int bypassId);

    /**
     * Finds a bypass entry for specified URL and user-agent.
     * @param url the URL.
     * @param userAgent the user-agent.
     * @return The bypass entry if a match is found.
     */
    Optional<BypassConfig> findBypass(String url, String userAgent);
    
    /**
     * Returns all bypasses.
     * @return All bypasses.
     */
    Collection<BypassConfig> getBypasses();

    /**
     * Returns the bypasses ordered by the comparator chosen for sortConfig.
     */
    Collection<BypassConfig> getSortedBypasses(BypassSortConfig sortConfig);
    
    /**
     * Matches against the raw URL, the domain, and the user agent, and returns the matcher rather
     * than the config.
     */
    Optional<BypassMatcher> findEntry(String rawUrl, String url, String userAgent);
}
