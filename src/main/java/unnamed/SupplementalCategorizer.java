package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class SupplementalCategorizer {

    private static final String CATEGORIZER_NAME = "SupplementalCategorizer";

    private Map<String, Integer> suffixCategories = new HashMap<>();
    private Map<String, Integer> patternCategories = new HashMap<>();
    private static final SupplementalCategorizer INSTANCE = new SupplementalCategorizer();

    /**
     * Get the singleton instance.
     *
     * @return the singleton instance
     */
    public static SupplementalCategorizer getInstance() {
        return INSTANCE;
    }

    /**
     * Private constructor so that no more than one instance can be created.
     */
    private SupplementalCategorizer() {
    }

    /**
     * Load the dynamic content entries. Each entry holds a category index and
     * a pattern, separated by a comma; patterns starting with "." are suffixes.
     *
     * @param dynamicContentFile lines of the dynamic content file
     */
    public final void load(Collection<String> dynamicContentFile) {
        // Concurrent maps are needed because the parallel stream puts from several threads.
        Map<String, Integer> tempSuffixCategories = new ConcurrentHashMap<>();
        Map<String, Integer> tempPatternCategories = new ConcurrentHashMap<>();
        dynamicContentFile.parallelStream()
                .map(e -> e.split(","))
                .filter(entry -> entry.length == 2)
                .forEach(s -> {
                    (s[1].startsWith(".") ? tempSuffixCategories : tempPatternCategories)
                            .put(s[1].toLowerCase(Locale.ENGLISH), Integer.parseInt(s[0]));
                });
        suffixCategories = tempSuffixCategories;
        patternCategories = tempPatternCategories;
    }

    /**
     * Find the category index for a website based on its filename suffix.
     *
     * @param urlfilename URL filename portion of the URL
     * @return category index or null if not found
     */
    private Integer findSuffixCategory(String urlfilename) {
        // Look for matches on the suffix
        if (urlfilename != null && !urlfilename.isEmpty()) {
            // With several matching suffixes, findAny on a parallel stream does not fix which
            // category is returned.
            return suffixCategories.entrySet().parallelStream()
                    .filter(entry -> UrlMatchUtils.matchesSuffix(urlfilename, entry.getKey()))
                    .map(Map.Entry::getValue)
                    .findAny()
                    .orElse(null);
        }
        return null;
    }

    /**
     * Find the category index for a website based on a portion of its URL
     * matching a pattern.
     *
     * @param url site URL portion
     * @return category index listed within the matched entry in the dynamic
     * content file, or an empty Optional if not found
     */
    private Optional<Integer> findPatternCategory(String url) {
        //First try to find match on the pattern
        if (url != null && !url.isEmpty()) {
            // With several matching patterns, which category is returned is not fixed.
            return patternCategories.entrySet().parallelStream()
                    .filter(entry -> UrlMatchUtils.matchesPattern(url, entry.getKey()))
                    .map(Map.Entry::getValue)
                    .findAny();
        }
        return Optional.empty();
    }

    /**
     * Look up category index that corresponds to a given URL filename portion and a
     * URL portion matched against the patterns.
     *
     * @param pathWithoutHost - URL portion of the URL
     * @param port            - URL portion matched against the patterns
     * @param last            - not used
     * @return the category index of the matching entry or null if the URL is
     * not found in the dynamic content file
     */
    public Integer categorize(String pathWithoutHost, String port, boolean last) {
        // A pattern match takes priority. The suffix map is only consulted when no pattern
        // matched.
        Integer categoryIndex = findPatternCategory(port).orElse(null);
        // The query string is cut off first, e.g. "/a/b.pdf?x=1" is checked as "/a/b.pdf".
        // pathWithoutHost must not be null here.
        return categoryIndex != null ? categoryIndex : findSuffixCategory(pathWithoutHost.split("\\?")[0]);
    }
}
