/*
 * Parses a list entry with an optional leading and/or trailing asterisk into a pattern string and
 * a match type, then tests names against it with startsWith, endsWith, contains or equals. When
 * the pattern has a dot on its wildcard side, the constructor also keeps a dot-stripped bareName,
 * so the bare name matches too: "*.org" also matches "org". Equality and hashing use the pattern
 * and match type together, and toString rebuilds the asterisk form.
 */
package unnamed;

public final class ListPattern implements Comparable<ListPattern> {

    private static final String TAG = "listPattern";
    // pattern with an optional asterisk '*' at the beginning and/or end (e.g. "www.*" or "*.org")
    // or an exact pattern (e.g. "facebook.com")

    public static final int MATCH_PREFIX = -1;
    public static final int MATCH_CONTAINS = 0;
    public static final int MATCH_SUFFIX = 1;
    public static final int MATCH_EXACT = 2;
    public static final int MATCH_ALL = 3;

    /**
     * Shared instance that parsePattern returns for "*" and for the empty string; its empty
     * pattern is never consulted, because matches returns true for MATCH_ALL.
     */
    public static final ListPattern ANY = new ListPattern("", MATCH_ALL);

    private final String pattern;
    private final int matchType;
    /**
     * Dot-stripped pattern, or null when there is no dot on the wildcard side; matches uses it
     * only as a fallback after the primary test fails.
     */
    private final String bareName;

    public ListPattern(String pattern, int matchType) {
        this.pattern = pattern;
        this.matchType = matchType;

        if (this.matchType == MATCH_SUFFIX && this.pattern.startsWith(".")) {
            // *.org
            this.bareName = this.pattern.substring(1);
        } else if (this.matchType == MATCH_PREFIX && this.pattern.endsWith(".")) {
            // www.*
            this.bareName = this.pattern.substring(0, this.pattern.length() - 1);
        } else if (this.matchType == MATCH_CONTAINS && this.pattern.endsWith(".") && this.pattern.startsWith(".")) {
            // For "*.example.*" the pattern is ".example." and bareName becomes "example".
            this.bareName = this.pattern.substring(1, this.pattern.length() - 1);
        } else {
            this.bareName = null;
        }
    }

    public static ListPattern parsePattern(String p) {
        ListPattern pattern;
        if (p.equals("*")) {
            pattern = ANY;
        } else if (p.startsWith("*") && p.endsWith("*")) {
            // Strips both ends; "**" becomes an empty contains pattern, which every name contains.
            pattern = new ListPattern(p.substring(1, p.length() - 1), MATCH_CONTAINS);
        } else if (p.startsWith("*")) {
            // p = "*.org"
            pattern = new ListPattern(p.substring(1), MATCH_SUFFIX);

        } else if (p.endsWith("*")) {
            // p = "google.com*"
            String prefix = p.substring(0, p.length() - 1);
            pattern = new ListPattern(prefix, MATCH_PREFIX);
        } else if (p.equals("")) {
            // "" matches everything
            pattern = ANY;
        } else {
            // p = "google.com"
            pattern = new ListPattern(p, MATCH_EXACT);
        }

        return pattern;
    }

    public boolean matches(String name) {
        boolean matched;
        if (matchType == MATCH_PREFIX) {
            matched = name.startsWith(pattern);
            if (!matched && bareName != null) {
                matched = name.equals(bareName);
            }
        } else if (matchType == MATCH_SUFFIX) {
            matched = name.endsWith(pattern);
            if (!matched && bareName != null) {
                matched = name.equals(bareName);
            }
        } else if (matchType == MATCH_CONTAINS) {
            matched = name.contains(pattern);
            if (!matched && bareName != null) {
                // With pattern ".example.", the name "example.com" lacks ".example." but contains
                // "example.", so it matches.
                matched = name.contains(bareName + ".")
                        || name.contains("." + bareName)
                        || name.equals(bareName);
            }
        } else if (matchType == MATCH_EXACT) {
            matched = name.equals(pattern);
        } else if (matchType == MATCH_ALL) {
            matched = true;
        } else {
            // A match type outside the constants also matches every name.
            matched = true;
        }

        return matched;
    }

    @Override
    public String toString() {
        String s;
        if (matchType == MATCH_PREFIX) {
            s = pattern + "*";
        } else if (matchType == MATCH_SUFFIX) {
            s = "*" + pattern;
        } else if (matchType == MATCH_CONTAINS) {
            s = "*" + pattern + "*";
        } else if (matchType == MATCH_EXACT) {
            s = pattern;
        } else {
            // MATCH_ALL
            s = "*";
        }

        return s;
    }

    // critical to use this in a HashSet
    @Override
    public boolean equals(Object o) {

        boolean result = false;
        if (o instanceof ListPattern) {
            ListPattern right = (ListPattern) o;
            result = this.pattern.equals(right.getPattern())
                    && this.matchType == right.getMatchType();
        }

        return result;
    }

    // critical to use this in a HashSet
    @Override
    public int hashCode() {
        int hash = (pattern != null ? pattern.hashCode() : 0);
        // With h as the pattern hash, gives 53*(265+h)+matchType, so the same text with a
        // different match type hashes differently.
        hash = 53 * (53 * 5 + hash) + matchType;
        return hash;
    }

    @Override
    public int compareTo(ListPattern b) {
        // Orders by pattern length alone, shortest first; two different patterns of equal length
        // compare as 0.
        return this.pattern.length() - b.pattern.length();
    }

    public String getPattern() {
        return this.pattern;
    }

    public int getMatchType() {
        return this.matchType;
    }
}
