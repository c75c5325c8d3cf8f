package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Provides a wild card list of host names.
 *
 */
public class WildDomainHitList implements StringPairPredicate {

    private static final String COMPONENT_NAME = "WildDomainHitList";

    /** Associates a wild card domain name with its regex counterpart */
    private static class DomainMatcher {
        /** Domain name entry as on a host list - may contain wild cards */
        private final String pattern;
        /** Regex {@link Predicate} used for matching the pattern */
        private final Predicate<String> predicate;

        /** Matcher constructor */
        public DomainMatcher(final String pattern,
                             final Predicate<String> predicate) {
            this.pattern = pattern;
            this.predicate= predicate;
        }

        /**
         * Determine if the {@code testDomain} matches the wild card
         * name associated by the pattern
         * @param testDomain  the test domain
         * @return {@code true} if the {@code testDomain} matches the pattern
         */
        public boolean matches(final String testDomain) {
            return predicate.test(testDomain);
        }
    }

    /** Set of domain name patterns and associated regex matching expressions */
    private volatile Set<DomainMatcher> patterns = new HashSet<>(2000);

    private static final WildDomainHitList INSTANCE = new WildDomainHitList();

    public static WildDomainHitList getInstance() {
        return INSTANCE;
    }

    private WildDomainHitList() {}

    /**
     * Returns a new list with this list's matchers plus the new domains, and leaves this instance
     * unchanged. DomainMatcher keeps Object equality, so repeated domains become separate
     * matchers.
     */
    public WildDomainHitList withDomains(final Collection<String> domains) {
        final WildDomainHitList result = new WildDomainHitList();
        result.patterns.addAll(patterns);
        result.patterns.addAll(domains.stream()
                .map(d -> new DomainMatcher(d, Pattern.compile(d).asPredicate()))
                .collect(Collectors.toSet()));
        return result;
    }

    /**
     * Set the wild domains list
     * @param domains  collection of wild domain names
     */
    public void setDomains(final Set<String> domains) {
        // Entries are regular expressions, not globs. One invalid entry throws
        // PatternSyntaxException before the field is assigned, so the old set stays. Replacing the
        // whole set through the volatile field lets readers see either the old set or the new one.
        patterns = domains.stream()
                .map(d -> new DomainMatcher(d, Pattern.compile(d).asPredicate()))
                .collect(Collectors.toSet());
    }

    @Override
    public Boolean apply(final String domain, final String ignored) {
        if(domain == null) return Boolean.FALSE;

        String testDomain = domain.toLowerCase(Locale.ENGLISH);

        return patterns.parallelStream()
                .anyMatch(dp -> dp.matches(testDomain));
    }
}
