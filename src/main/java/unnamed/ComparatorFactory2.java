/*
 * Comparator factories for ProxyBypassEntry lists. With invert false, the time, URL and user-agent
 * comparators order descending by comparing b to a; invert true gives ascending order. URL and
 * user-agent ordering compare the text of each entry's matcher.
 */
package unnamed;

import java.util.Comparator;

public final class ComparatorFactory2 {
    public static Comparator<ProxyBypassEntry> byLastTime(boolean invert) {
        return new Comparator<ProxyBypassEntry>() {
            @Override
            public int compare(ProxyBypassEntry a, ProxyBypassEntry b) {
                // Entries never hit keep lastTime 0, so by default they sort after every used
                // entry, and first when inverted.
                if (invert) {
                    return a.getLastTime().compareTo(b.getLastTime());
                } else {
                    return b.getLastTime().compareTo(a.getLastTime());
                }
            }
        };
    }
    public static Comparator<ProxyBypassEntry> byCount() {
        return new Comparator<ProxyBypassEntry>() {
            @Override
            public int compare(ProxyBypassEntry a, ProxyBypassEntry b) {
                // Takes no invert flag; always highest count first.
                return b.getCount().compareTo(a.getCount());
            }
        };
    }
    public static Comparator<ProxyBypassEntry> byUrl(boolean invert) {
        return new Comparator<ProxyBypassEntry>() {
            @Override
            public int compare(ProxyBypassEntry a, ProxyBypassEntry b) {
                // invert true gives the ascending compareTo order of getText(), false the reverse.
                if (invert) {
                    return a.getUrlMatcher().getText().compareTo(b.getUrlMatcher().getText());
                } else {
                    return b.getUrlMatcher().getText().compareTo(a.getUrlMatcher().getText());
                }
            }
        };
    }
    public static Comparator<ProxyBypassEntry> byUserAgent(boolean invert) {
        return new Comparator<ProxyBypassEntry>() {
            @Override
            public int compare(ProxyBypassEntry a, ProxyBypassEntry b) {
                if (invert) {
                    return a.getUserAgentMatcher().getText().compareTo(b.getUserAgentMatcher().getText());
                } else {
                    return b.getUserAgentMatcher().getText().compareTo(a.getUserAgentMatcher().getText());
                }
            }
        };
    }
}
