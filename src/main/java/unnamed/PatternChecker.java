package unnamed;

import com.google.common.base.Charsets;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

/**
 * Class that matches URL pattern objects to a parsed URL
 *
 */
public class PatternChecker {
    private static final String checkerName = PatternChecker.class.getSimpleName();

    private PatternChecker() {

    }

    /**
     * Result of a successful match: the path pattern's value and match type, how many query
     * parameters the rule had, and the value captured by a URL marker, if any.
     */
    public static class MatchResult {
        private final String pattern;
        private final String query;
        private final int matchType;
        private final int queryCount;

        /**
         * The pattern is null when the path rule is a plain wildcard (match type ANY).
         */
        public MatchResult(UrlPattern path, int queryCount, String query) {
            this.pattern = path.getValue();
            this.matchType = path.getMatchType();
            this.queryCount = queryCount;
            this.query = query;
        }

        public String getPattern() {
            return pattern;
        }

        public int getMatchType() {
            return matchType;
        }

        public int getQueryCount() {
            return queryCount;
        }

        public String getQuery() {
            return query;
        }
    }

    public static JSONObject toJson(MatchResult result) {
        // A wildcard path with no query parameters yields no JSON at all, so callers must handle a
        // null return.
        if (result.getMatchType() == UrlMatcher.MatchMode.ANY.ordinal() && result.queryCount == 0) {
            return null;
        }

        final JSONObject res = new JSONObject();
        // Null only happens for ANY patterns, which are written out as "*".
        res.put("pattern", result.pattern != null ? result.pattern : "*");
        res.put("type", result.matchType);
        res.put("numberofqueries", result.queryCount);
        return res;
    }

    /**
     * Structure for associating a set of query parameters with matching patterns.
     *
     */
    public static class QueryMatcher {
        private static final String base64UrlMarker = "{base64URL}";
        private static final String urlMarker = "{URL}";
        private final Map<String, UrlPattern> patterns = new HashMap<>();
        /**
         * Only reset when a match fails; a successful call without a marker keeps the value from
         * an earlier call.
         */
        private String matched = null;

        public QueryMatcher() {
        }

        public final void addPattern(String name, UrlPattern pattern) {
            patterns.put(name, pattern);
        }

        /**
         * Matches the given query string
         *
         * @param queryStr query string to match
         * @return true if query string matches all of the pattern
         */
        public final boolean matches(String queryStr) {
            final Map<String, String> queryVals = UrlPattern.parseQuery(queryStr);
            for (Map.Entry<String, UrlPattern> entry : patterns.entrySet()) {
                // parseQuery lower-cases both the rule names and the query names, so names compare
                // without case while values keep theirs.
                final String value = queryVals.get(entry.getKey());
                if (value != null) {
                    final String name = entry.getValue().getValue();
                    if (entry.getValue().matches(value)) {
                        continue;
                    } else if (name.equalsIgnoreCase(base64UrlMarker)) {
                        // Uses the URL-safe Base64 alphabet; invalid input makes the decoder throw
                        // IllegalArgumentException out of matches.
                        matched = new String(
                                Base64.getUrlDecoder().decode(value),
                                Charsets.UTF_8
                        );
                    } else if (name.equalsIgnoreCase(urlMarker)) {
                        matched = value;
                    } else {
                        matched = null;
                        return false;
                    }
                } else {
                    // A rule parameter absent from the query fails the whole match.
                    matched = null;
                    return false;
                }
            }
            // Every rule parameter matched or was captured; an empty rule matches any query.
            return true;
        }

        public Map<String, UrlPattern> getPatterns() {
            return patterns;
        }

        public String getMatched() {
            return matched;
        }

        /**
         * Converts a string of query name value pairs into a new
         * {@link PatternChecker.QueryMatcher}.
         *
         * @param pattern The query string
         * @return a new query matcher
         */
        public static QueryMatcher parse(String pattern) {
            final QueryMatcher ret = new QueryMatcher();
            final Map<String, String> queryVals = UrlPattern.parseQuery(pattern);
            queryVals.entrySet().stream().forEach( entry ->
                    ret.addPattern(entry.getKey(), UrlPattern.fromPattern(entry.getValue()))
            );
            return ret;
        }
    }

    /**
     * Checks a new URL against a given categorized URL object.  The path part
     * is matched first; if the object has a query part, the query is matched
     * as well.
     *
     * @param url new URL
     * @param urlObj categorized URL object
     * @return match result
     */
    public static Optional<MatchResult> match(UrlParser.ParsedUrl url, ListEntry<?> urlObj) {
        // A missing path field becomes an ANY pattern that matches every path.
        final UrlPattern path = UrlPattern.fromPath(urlObj.getString(AbstractWavecrestList.RuleField.PATH.prefix()));
        if (path.matches(url.getPath())) {
            // Without a query field only the path decides, and the query count is 0.
            if (urlObj.getString(AbstractWavecrestList.RuleField.QUERY.prefix()) == null) {
                return Optional.of(new MatchResult(path, 0, null));
            } else {
                // A fresh matcher per call, so a captured value never carries over between URLs.
                final QueryMatcher queryTup = QueryMatcher.parse(urlObj.getString(AbstractWavecrestList.RuleField.QUERY.prefix()));
                if (queryTup.matches(url.getQuery())) {
                    return Optional.of(new MatchResult(path, queryTup.getPatterns().size(), queryTup.getMatched()));
                } else {
                    return Optional.empty();
                }
            }
        } else {
            return Optional.empty();
        }
    }

}
