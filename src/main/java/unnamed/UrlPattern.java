package unnamed;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Data structure for holding match targets used for matching URLs.
 *
 */
public class UrlPattern {
    private static final String urlPatternName = UrlPattern.class.getSimpleName();

    private final String value;
    private final UrlMatcher.MatchMode matchType;

    /**
     * Matches any part.
     */
    public static final UrlPattern ANY = new UrlPattern(null, UrlMatcher.MatchMode.ANY);

    /**
     * Takes the legacy match type number: -1 starts with, 0 contains, 1 ends with, 2 exact, 3 any.
     */
    public UrlPattern(String value, int matchType) {
        this(value, matchType == -1 ? UrlMatcher.MatchMode.STARTS_WITH : UrlMatcher.MatchMode.values()[matchType]);
    }

    public UrlPattern(String value, UrlMatcher.MatchMode matchType) {
        // Lower-cased with a fixed locale, so case is ignored the same way whatever the default
        // locale is; null stays null.
        this.value = normalize(value);
        this.matchType = matchType;
    }

    public String getValue() {
        return value;
    }

    public int getMatchType() {
        return matchType.ordinal();
    }

    public boolean matches(String urlPart) {
        return matchType.matches(value, normalize(urlPart));
    }

    /**
     * Reads a host or path written with asterisks as wildcards; an empty text or "*" matches
     * anything.
     */
    public static UrlPattern parsePattern(String val) {
        return (val == null || val.isEmpty()) ? ANY : fromPattern(val);
    }

    /**
     * Ranks patterns by how closely they pin a part: exact first, then starts or ends with, then
     * contains, then any; within a kind the longer value ranks higher.
     */
    public int compareTo(UrlPattern other) {
        final int diff = rank() - other.rank();
        if (diff != 0) {
            return diff;
        }
        return Integer.compare(value == null ? 0 : value.length(), other.value == null ? 0 : other.value.length());
    }

    private int rank() {
        switch (matchType) {
            case EXACT:
                return 4;
            case STARTS_WITH:
            case ENDS_WITH:
                return 3;
            case CONTAINS:
                return 2;
            default:
                return 1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UrlPattern)) {
            return false;
        }
        final UrlPattern other = (UrlPattern) obj;
        return matchType == other.matchType && java.util.Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(value, matchType);
    }

    /**
     * The pattern in its written form, with asterisks for the wildcards.
     */
    @Override
    public String toString() {
        switch (matchType) {
            case ANY:
                return "*";
            case CONTAINS:
                return "*" + value + "*";
            case STARTS_WITH:
                return value + "*";
            case ENDS_WITH:
                return "*" + value;
            default:
                return value;
        }
    }

    private static String normalize(String val) {
        return val != null?val.toLowerCase(Locale.ENGLISH):val;
    }

    /**
     * Converts a URL path to a new <code>UrlPattern</code> object.  Patterns
     * are separated by wildcards like *.  A pattern will match the URL
     * 'http://map.microsoft.com/adtech/bullseye/billboard2/common/ah.js';
     * *.microsoft.com/adtech/*, /adtech/*, /adtech/*.js.  Search can be
     * anywhere in the path.  For example *dnsphinx.js*.
     *
     * @param val The URL path string
     * @return a new UrlPattern
     */
    public static UrlPattern fromPath(String val) {

        if (val == null || "/*".equals(val) || "*".equals(val))
            return new UrlPattern(null, UrlMatcher.MatchMode.ANY);

        final int len = val.length();
        final boolean starts = val.startsWith("/*") || val.startsWith("*");
        final boolean ends = val.endsWith("*");

        if (starts && ends)
            return new UrlPattern(val.substring((val.charAt(0) == '/')?2:1, len - 1), UrlMatcher.MatchMode.CONTAINS);
        else if (ends)
            return new UrlPattern(val.substring(0, len - 1), UrlMatcher.MatchMode.STARTS_WITH);
        else if (starts)
            return new UrlPattern(val.substring((val.charAt(0) == '/')?2:1), UrlMatcher.MatchMode.ENDS_WITH);

        else return new UrlPattern(val, UrlMatcher.MatchMode.EXACT);

    }

    /**
     * Converts a URL pattern to a new <code>UrlPattern</code> object.
     * Patterns are separated by wildcards like *.  A pattern will match the URL
     * 'http://map.microsoft.com/adtech/bullseye/billboard2/common/ah.js';
     * *.microsoft.com/adtech/*, /adtech/*, /adtech/*.js.  Search can be
     * anywhere in the URL.  For example *dnsphinx.js*.
     *
     * @param val The URL pattern string
     * @return a new UrlPattern
     */
    public static UrlPattern fromPattern(String val) {
        if (val == null || "*".equals(val))
            return new UrlPattern(null, UrlMatcher.MatchMode.ANY);

        // As in fromPath, a single "*" is trimmed at either end: "*abc*" gives CONTAINS "abc",
        // "abc*" gives STARTS_WITH "abc" and "*abc" gives ENDS_WITH "abc".
        final int len = val.length();
        final boolean starts = val.startsWith("*");
        final boolean ends = val.endsWith("*");

        if (starts && ends)
            return new UrlPattern(val.substring(1, len - 1), UrlMatcher.MatchMode.CONTAINS);
        else if (ends)
            return new UrlPattern(val.substring(0, len - 1), UrlMatcher.MatchMode.STARTS_WITH);
        else if (starts)
            return new UrlPattern(val.substring(1), UrlMatcher.MatchMode.ENDS_WITH);

        else return new UrlPattern(val, UrlMatcher.MatchMode.EXACT);
    }

    /**
     * Splits a string of query name value pairs into a map of lower-cased
     * names to their values.
     *
     * @param pattern The query string
     * @return the name value map
     */
    public static Map<String, String> parseQuery(String pattern) {
        // Names are lower-cased and values kept as given. "A=1&b" gives {a=1, b=""}. With repeated
        // names the last wins, and "a=x=y" keeps only "x". Null gives an empty map.
        final Map<String, String> vals = new HashMap<>();
        if (pattern != null) {
            for (String p : pattern.split("&")) {
                String[] v = p.split("=");
                if (v.length > 0) {
                    vals.put(
                            normalize(v[0]),
                            v.length > 1 ? v[1] : ""
                    );
                }
            }
        }
        return vals;
    }
}
