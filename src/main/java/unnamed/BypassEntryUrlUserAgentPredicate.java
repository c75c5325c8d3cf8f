package unnamed;

import java.util.function.Predicate;

/**
 * Selects the bypass matchers that take a request: its full url, its host and its user agent.
 */
public class BypassEntryUrlUserAgentPredicate implements Predicate<BypassMatcher> {
    private final String rawUrl;
    private final String url;
    private final String userAgent;

    public BypassEntryUrlUserAgentPredicate(String rawUrl, String url, String userAgent) {
        this.rawUrl = rawUrl;
        this.url = url;
        this.userAgent = userAgent;
    }

    @Override
    public boolean test(BypassMatcher matcher) {
        return matcher.matchRequest(this.rawUrl, this.url, this.userAgent);
    }
}
