package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UrlPatternTest {

    @Test
    void wildcardPatternsMatchIgnoringCase() {
        assertTrue(UrlPattern.fromPattern("*.Example.com").matches("www.example.COM"));
        assertFalse(UrlPattern.fromPattern("*.example.com").matches("example.com"));
        assertTrue(UrlPattern.fromPattern("shop*").matches("shop.example"));
        assertTrue(UrlPattern.fromPattern("*game*").matches("www.games.example"));
        assertFalse(UrlPattern.fromPattern("exact.example").matches("www.exact.example"));
        assertTrue(UrlPattern.parsePattern("").matches("anything"));
        assertTrue(UrlPattern.fromPath("/adtech/*").matches("/adtech/x.js"));
        // only the asterisk is cut from the path pattern, not the character before it
        assertFalse(UrlPattern.fromPath("/adtech/*").matches("/adtechnology/x.js"));
        assertFalse(UrlPattern.fromPath("*dnsphinx.js*").matches("/x/dnsphinx.jpg"));
    }

    @Test
    void legacyTypeNumbersAndRanking() {
        assertEquals(UrlMatcher.MatchMode.EXACT.ordinal(), new UrlPattern("a.example", 2).getMatchType());
        assertTrue(new UrlPattern("a.", -1).matches("a.example"));
        assertTrue(new UrlPattern(".example", 1).matches("a.example"));
        assertTrue(new UrlPattern("exam", 0).matches("a.example"));
        assertEquals(new UrlPattern("a.example", 2), UrlPattern.fromPattern("A.example"));
        // an exact pattern outranks a wildcard one, and a longer one a shorter one of its kind
        assertTrue(new UrlPattern("a.example", 2).compareTo(new UrlPattern("example", 1)) > 0);
        assertTrue(new UrlPattern("www.example", 1).compareTo(new UrlPattern("example", 1)) > 0);
        assertTrue(new UrlPattern("x", 0).compareTo(UrlPattern.ANY) > 0);
        assertEquals("*.example.com", UrlPattern.fromPattern("*.example.com").toString());
    }
}
