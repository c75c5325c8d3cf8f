/*
 * Builds comparators that sort bypass entries by a chosen field, each followed by a fixed chain of
 * tie-breakers. Text fields compare case-insensitively. In the tie-breaks, hit count and last use
 * are reversed, so busier and more recently used entries come first. The descending flag reverses
 * only the primary key.
 */
package unnamed;

import java.util.Comparator;

/**
 * Factory for creating comparators for BypassConfig items.
 *
 */
public class BypassConfigComparatorFactory {
    
    private static final String loggerName = BypassConfigComparatorFactory.class.getSimpleName();
    
    private static Comparator<BypassConfig> byUrl() {
        return (BypassConfig bc1, BypassConfig bc2) -> bc1.getUrl().compareToIgnoreCase(bc2.getUrl());
    }

    private static Comparator<BypassConfig> byUsername() {
        return (BypassConfig bc1, BypassConfig bc2) -> bc1.getUsername().compareToIgnoreCase(bc2.getUsername());
    }

    private static Comparator<BypassConfig> byUserAgent() {
        return (BypassConfig bc1, BypassConfig bc2) -> bc1.getUserAgent().compareToIgnoreCase(bc2.getUserAgent());
    }

    private static Comparator<BypassConfig> byReason() {
        // Compares the reason labels rather than enum order, so UNKNOWN with its empty label sorts
        // before all the others.
        return (BypassConfig bc1, BypassConfig bc2) -> bc1.getReason().toString().compareToIgnoreCase(bc2.getReason().toString());
    }

    private static Comparator<BypassConfig> byCount() {
        return (BypassConfig bc1, BypassConfig bc2) -> Long.compare(bc1.getHitCount(), bc2.getHitCount());
    }

    private static Comparator<BypassConfig> byTime() {
        // Instant.MIN marks never-used entries, so they come first in ascending order and last
        // when reversed.
        return (BypassConfig bc1, BypassConfig bc2) -> bc1.getLastUsed().compareTo(bc2.getLastUsed());
    }

    /**
     * Returns the comparator to use for sorting the given sort criteria. 
     * The specified criteria is the primary sort, followed by the URL
     * and then the remaining fields.
     * @param sortConfig
     */
    public static final Comparator<BypassConfig> comparatorFor(BypassSortConfig sortConfig) {
        // A null sort field becomes "", and that, any unknown name or a differently cased name
        // such as "Count" falls through to the URL ordering; the switch is case-sensitive.
        switch (null != sortConfig.getSortField() ? sortConfig.getSortField() : "") {
            case "count":
                // Example: descending by count puts an entry with 5 hits before one with 3; two
                // entries with 3 hits then order by URL ignoring case, then user agent, then most
                // recent use first, then username.
                return (sortConfig.getDescending() ? byCount().reversed() : byCount())
                        .thenComparing(byUrl())
                        .thenComparing(byUserAgent())
                        .thenComparing(byTime().reversed())
                        .thenComparing(byUsername());

            case "time":
                return (sortConfig.getDescending() ? byTime().reversed() : byTime())
                        .thenComparing(byUrl())
                        .thenComparing(byUserAgent())
                        .thenComparing(byCount().reversed())
                        .thenComparing(byUsername());

            case "username":
                return (sortConfig.getDescending() ? byUsername().reversed() : byUsername())
                        .thenComparing(byUrl())
                        .thenComparing(byUserAgent())
                        .thenComparing(byCount().reversed())
                        .thenComparing(byTime().reversed());

            case "useragent":
                return (sortConfig.getDescending() ? byUserAgent().reversed() : byUserAgent())
                        .thenComparing(byUrl())
                        .thenComparing(byCount().reversed())
                        .thenComparing(byTime().reversed())
                        .thenComparing(byUsername());

            case "url":
            default:
                return (sortConfig.getDescending() ? byUrl().reversed() : byUrl())
                        .thenComparing(byUserAgent())
                        .thenComparing(byCount().reversed())
                        .thenComparing(byTime().reversed())
                        .thenComparing(byUsername());
        }
    }
}
