package unnamed;

/**
 * How a url part is matched against a pattern value. The ordinals are the match type numbers
 * stored with the patterns: 0 contains, 1 ends with, 2 exact, 3 any, and starts with (whose
 * legacy number is -1).
 */
public final class UrlMatcher {

    private UrlMatcher() {
    }

    public enum MatchMode {
        CONTAINS,
        ENDS_WITH,
        EXACT,
        ANY,
        STARTS_WITH;

        /**
         * A null part never matches, except for ANY.
         */
        public boolean matches(String value, String part) {
            if (this == ANY) {
                return true;
            }
            if (part == null || value == null) {
                return false;
            }
            switch (this) {
                case CONTAINS:
                    return part.contains(value);
                case ENDS_WITH:
                    return part.endsWith(value);
                case STARTS_WITH:
                    return part.startsWith(value);
                default:
                    return part.equals(value);
            }
        }
    }
}
