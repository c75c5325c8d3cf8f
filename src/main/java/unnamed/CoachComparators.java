/*
 * Comparator factories for CoachManager entries. Each compares one primary key, then walks fixed
 * tie-breakers until a non-zero result. Counts and access times always order high to low by
 * comparing b to a, while user id, domain and category use ascending compareTo order. byUserAgent
 * uses the domain as its primary key and byUrl uses the user id. compareTo is called on a's key,
 * so a null key there throws NullPointerException.
 */
package unnamed;

import java.util.Comparator;

public final class CoachComparators {
    private static final String loggerName = "proxyCoachComparatorFactory";
    /**
     * Most recent access first: times 200 and 100 give Long.compare(100, 200) = -1, so the entry
     * at 200 sorts ahead. Ties fall to user id, then domain, then higher count.
     */
    public static Comparator<CoachManager.CoachEntry> byLastTime() {
        return new Comparator<CoachManager.CoachEntry>() {
            @Override
            public int compare(CoachManager.CoachEntry a, CoachManager.CoachEntry b) {
                int result = Long.compare(b.getLastAccessTime(), a.getLastAccessTime());
                if (result == 0) {
                    result = a.getUserId().compareTo(b.getUserId());
                }
                if (result == 0) {
                    result = a.getDomain().compareTo(b.getDomain());
                }
                if (result == 0) {
                    result = Integer.compare(b.getCount(), a.getCount());
                }
                return result;
            }

        };
    }
    /**
     * Highest count first, then domain, user id and most recent access.
     */
    public static Comparator<CoachManager.CoachEntry> byCount() {
        return new Comparator<CoachManager.CoachEntry>() {
            @Override
            public int compare(CoachManager.CoachEntry a, CoachManager.CoachEntry b) {
                int result = Integer.compare(b.getCount(), a.getCount());
                if (result == 0) {
                    result = a.getDomain().compareTo(b.getDomain());
                }
                if (result == 0) {
                    result = a.getUserId().compareTo(b.getUserId());
                }
                if (result == 0) {
                    result = Long.compare(b.getLastAccessTime(), a.getLastAccessTime());
                }
                return result;
            }

        };
    }
    /**
     * Domain ascending, then highest count, user id and most recent access.
     */
    public static Comparator<CoachManager.CoachEntry> byUserAgent() {
        return new Comparator<CoachManager.CoachEntry>() {
            @Override
            public int compare(CoachManager.CoachEntry a, CoachManager.CoachEntry b) {
                int result = a.getDomain().compareTo(b.getDomain());
                if (result == 0) {
                    result = Integer.compare(b.getCount(), a.getCount());
                }
                if (result == 0) {
                    result = a.getUserId().compareTo(b.getUserId());
                }
                if (result == 0) {
                    result = Long.compare(b.getLastAccessTime(), a.getLastAccessTime());
                }
                return result;
            }

        };
    }
    /**
     * User id ascending, then highest count, domain and most recent access.
     */
    public static Comparator<CoachManager.CoachEntry> byUrl() {
        return new Comparator<CoachManager.CoachEntry>() {
            @Override
            public int compare(CoachManager.CoachEntry a, CoachManager.CoachEntry b) {
                int result = a.getUserId().compareTo(b.getUserId());
                if (result == 0) {
                    result = Integer.compare(b.getCount(), a.getCount());
                }
                if (result == 0) {
                    result = a.getDomain().compareTo(b.getDomain());
                }
                if (result == 0) {
                    result = Long.compare(b.getLastAccessTime(), a.getLastAccessTime());
                }
                return result;
            }

        };
    }
    /**
     * Category in its own compareTo order, then highest count, domain, user id and most recent
     * access; only this comparator reads the category.
     */
    public static Comparator<CoachManager.CoachEntry> byReason() {
        return new Comparator<CoachManager.CoachEntry>() {
            @Override
            public int compare(CoachManager.CoachEntry a, CoachManager.CoachEntry b) {
                int result = a.getCategory().compareTo(b.getCategory());
                if (result == 0) {
                    result = Integer.compare(b.getCount(), a.getCount());
                }
                if (result == 0) {
                    result = a.getDomain().compareTo(b.getDomain());
                }
                if (result == 0) {
                    result = a.getUserId().compareTo(b.getUserId());
                }
                if (result == 0) {
                    result = Long.compare(b.getLastAccessTime(), a.getLastAccessTime());
                }
                return result;
            }

        };
    }

}
