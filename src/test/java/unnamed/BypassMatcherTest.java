package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BypassMatcherTest {

    private static BypassMatcher matcher(String url, String agent) {
        return new BypassMatcher(new BypassConfig(url, agent, BypassConfig.BypassReason.USER));
    }

    @Test
    void urlAndAgentPatternsFollowTheirWildcards() {
        BypassMatcher subdomains = matcher("*.Example.com", "*");
        assertTrue(subdomains.matchRequest("http://x/", "www.example.com", "a"));
        assertTrue(subdomains.matchRequest("http://x/", "example.com", "a"));
        assertFalse(subdomains.matchRequest("http://x/", "badexample.com", "a"));

        assertTrue(matcher("update*", "*").matchRequest("updates.vendor.net/x", "other", "a"));
        assertTrue(matcher("*vendor*", "*").matchRequest("u", "a.vendor.net", "a"));
        assertFalse(matcher("vendor.net", "*").matchRequest("http://vendor.net/", "www.vendor.net", "a"));

        BypassMatcher agent = matcher("*", "java*");
        assertTrue(agent.matchRequest("u", "h", "java/17"));
        // request values are compared as given, and patterns are lowercased
        assertFalse(agent.matchRequest("u", "h", "Java/17"));
    }

    @Test
    void onlyFullMatchesCountAndBlockedEntriesNeverMatch() {
        BypassConfig config = new BypassConfig("site.example", "agent", BypassConfig.BypassReason.USER);
        BypassMatcher matcher = new BypassMatcher(config);
        assertFalse(matcher.matchRequest("u", "site.example", "other"));
        assertEquals(0, config.getHitCount());
        assertTrue(matcher.matchRequest("u", "site.example", "agent"));
        assertEquals(1, config.getHitCount());
        config.setBlocked(true);
        assertFalse(matcher.matchRequest("u", "site.example", "agent"));
        assertEquals(1, config.getHitCount());
    }
}
