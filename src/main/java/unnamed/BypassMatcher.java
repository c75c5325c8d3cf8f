/*
 * Compiles a bypass configuration's URL and user-agent patterns into predicates once, after
 * lowercasing them with the default locale, and tests requests against them. matchRequest rejects
 * everything while the configuration is blocked. Otherwise the URL pattern must match either the
 * full url or the host, and then the user-agent pattern must match. Only a full match records a
 * hit and a last-used time on the shared configuration.
 */
package unnamed;

import java.time.Instant;
import java.util.Locale;
import java.util.function.Predicate;

public class BypassMatcher {
    private static final String loggerName = "BypassEntry";
    private static final String wildcard = "*";
    private final Predicate<String> urlPredicate;
    private final Predicate<String> userAgentPredicate;
    private final BypassConfig entry;
    public BypassMatcher(BypassConfig entry) {
        this.entry = entry;
        this.urlPredicate = BypassMatcher.createPredicate(entry.getUrl().toLowerCase(Locale.getDefault()));
        this.userAgentPredicate = BypassMatcher.createPredicate(entry.getUserAgent().toLowerCase(Locale.getDefault()));
    }
    public boolean matchRequest(String url, String host, String userAgent) {
        if (this.entry.isBlocked()) {
            return false;
        } else if (this.urlPredicate.test(url) || this.urlPredicate.test(host)) {
            boolean userMatch = this.userAgentPredicate.test(userAgent);
            if (userMatch) {
                this.entry.incrementHitCount();
                this.entry.setLastUsed(Instant.now());
            }
            return userMatch;
        } else {
            return false;
        }
    }
    //returns a predicate that matches glob(*) requests based on input
    private static Predicate<String> createPredicate(String in) {
        if (in.equals(BypassMatcher.wildcard)) {
            return s -> true;
        } else if (in.startsWith(BypassMatcher.wildcard) && in.endsWith(BypassMatcher.wildcard)) {
            String token = in.substring(1, in.length() - 1);
            return s -> s.contains(token);
        } else if (in.startsWith(BypassMatcher.wildcard)) {
            String token = in.substring(1);
            if (token.startsWith(".")) {
                String exact = token.substring(1);
                return s -> s.endsWith(token) || s.equals(exact);
            } else {
                return s -> s.endsWith(token);
            }

        } else if (in.endsWith(BypassMatcher.wildcard)) {
            String token = in.substring(0, in.length() - 1);
            return s -> s.startsWith(token);
        } else {
            return s -> s.equals(in);
        }
    }
    public BypassConfig getEntry() {
        return this.entry;
    }
}
