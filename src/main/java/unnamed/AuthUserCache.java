/*
 * Maps each client IP to the username last registered from it, for a fixed timeout of 15 minutes
 * unless one is given. register stores or refreshes a pairing. If a different username arrives for
 * the same IP before expiry, the IP moves to an exclude set and its pairing is dropped; from then
 * on register and lookup ignore that IP. lookup returns empty for excluded, unknown or expired
 * IPs. Expiry is measured between caller-supplied timestamps, not the system clock.
 */
package unnamed;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * A cache for auth user<=>ip address pairs.
 * It makes sure that an ip address can only be assigned to a single username in the given timeout.
 * If there are multiple usernames, it registers the ip address on an exclude list.
 */
public class AuthUserCache {

  final private Map<String, AuthUserCacheEntry> entries = new HashMap<>();

  final private Set<String> excludedIps = new TreeSet<>();

  final private Duration timeout;


  public AuthUserCache() {
    this(Duration.ofMinutes(15L));
  }


  public AuthUserCache(Duration timeout) {
    this.timeout = timeout;
  }


  /**
   * Empties only the pairings; IPs already excluded stay excluded.
   */
  public void clear() {
    entries.clear();
  }


  public void register(Instant timestamp, String clientIp, String username) {
    if (excludedIps.contains(clientIp))
      return;

    AuthUserCacheEntry entry = entries.get(clientIp);
    if (entry == null) {
      entries.put(clientIp, new AuthUserCacheEntry(timestamp, clientIp, username));
      return;
    }

    // An expired pairing is taken over by whichever username comes next. For example, with a 15
    // minute timeout, a pairing stamped at minute 0 and a call at minute 16 is expired.
    if (isExpired(entry, timestamp)) {
      entry.setUsername(username);
      entry.setTimestamp(timestamp);

    } else if (!username.equals(entry.getUsername())) {
      // Two usernames within one timeout make the IP ambiguous, so it is excluded from then on,
      // not just until expiry.
      excludedIps.add(clientIp);
      entries.remove(clientIp);

    } else {
      // The same user refreshes the timestamp, so the window slides forward with each
      // registration.
      entry.setTimestamp(timestamp);

    }
  }


  public Optional<String> lookup(Instant timestamp, String clientIp) {
    if (excludedIps.contains(clientIp))
      return Optional.empty();

    AuthUserCacheEntry entry = entries.get(clientIp);
    if (entry == null)
      return Optional.empty();

    if (isExpired(entry, timestamp))
      return Optional.empty();

    return Optional.of(entry.getUsername());
  }


  public Collection<String> getExcludedIps() {
    // A read-only view that follows later exclusions rather than a snapshot.
    return Collections.unmodifiableSet(excludedIps);
  }


  private boolean isExpired(AuthUserCacheEntry entry, Instant timestamp) {
    // abs makes a timestamp older than the stored one count by its distance too. A gap exactly
    // equal to the timeout is not yet expired.
    return Duration.between(entry.timestamp, timestamp).abs().compareTo(timeout) > 0;
  }


  @Override
  public String toString() {
    return
        "AuthUserCache{" +
        "cache.size=" + entries.size() +
        ", excludedIps.size=" + excludedIps.size() +
        ", timeout=" + timeout +
        '}';
  }


  private final class AuthUserCacheEntry {

    private Instant timestamp;
    private final String ip;
    private String username;


    public AuthUserCacheEntry(Instant timestamp, String ip, String username) {
      this.timestamp = timestamp;
      this.ip = ip;
      this.username = username;
    }


    public void setUsername(String username) {
      this.username = username;
    }


    public void setTimestamp(Instant timestamp) {
      this.timestamp = timestamp;
    }


    public Instant getTimestamp() {
      return timestamp;
    }


    public String getIp() {
      return ip;
    }


    public String getUsername() {
      return username;
    }


    @Override
    public String toString() {
      return
          "AuthUserCacheEntry{" +
          "timestamp=" + timestamp +
          ", ip=" + ip +
          ", username=" + username +
          '}';
    }
  }
}
