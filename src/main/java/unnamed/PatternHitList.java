package unnamed;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Matches URLs against a set of regular expression patterns.
 */
public class PatternHitList implements StringPairPredicate {
    private static final String HIT_LIST_NAME = "DomainAndPathHitList";

    /**
     * Pairs a pattern's source text with its compiled predicate, so debug output can name the
     * pattern that matched.
     */
    private static class PatternEntry {
        private final String label;
        private final Predicate<String> matcher;

        public PatternEntry(String label, Predicate<String> matcher) {
            this.label = label;
            this.matcher = matcher;
        }

        public boolean matches(String s) {
            if (matcher.test(s)) {
                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(HIT_LIST_NAME, "stop", "Matched " + s + " to " + label);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * The whole set is replaced by setPatterns and never changed in place. The volatile field lets
     * apply see the new set.
     */
    private volatile Set<PatternEntry> patterns =
            new HashSet<>(2000);

    private static final PatternHitList INSTANCE = new PatternHitList();

    /**
     * Get the single instance of the hit list.
     *
     * @return the single instance of PatternHitList
     */
    public static PatternHitList getInstance() {
        return INSTANCE;
    }

    /**
     * Private constructor so that client code cannot create a new PatternHitList.
     */
    private PatternHitList() {
    }

    /**
     * Set the regular expressions to match against. Null and blank entries
     * are skipped.
     *
     * @param patterns patterns to be included in the hit list.
     */
    public void setPatterns(final Set<String> patterns) {
        // Pattern.compile throws on an invalid expression before the assignment, so the previous
        // set stays in use.
        this.patterns = patterns.stream()
                .filter(s -> s != null && !s.trim().isEmpty())
                .map(s -> new PatternEntry(s, Pattern.compile(s).asPredicate()))
                .collect(Collectors.toSet());
    }

    /**
     * Return true if the lowercased URL matches one of the patterns and false if not.
     *
     * @param host   host name to check for, it is ignored
     * @param urlRef url to check.
     * @return true if the URL matches one of the patterns and false if not.
     */
    @Override
    public Boolean apply(String host, String urlRef) {
        if (urlRef == null) {
            return false;
        }
        // Patterns are tested against the lowercased URL. Locale.ENGLISH keeps the result
        // independent of the default locale.
        String lowerCase = urlRef.toLowerCase(Locale.ENGLISH);
        // anyMatch stops at the first hit, but with a parallel stream it is not fixed which
        // matching pattern gets logged.
        return patterns.parallelStream().anyMatch(p -> p.matches(lowerCase));
    }

}
