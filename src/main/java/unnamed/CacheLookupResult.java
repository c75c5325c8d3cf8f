/*
 * Read-only result of a cache lookup: hit, staleness and found record.
 */
package unnamed;

public interface CacheLookupResult {
    boolean isHit();
    boolean isStale();
    RedirectRecord getRecord();
}
