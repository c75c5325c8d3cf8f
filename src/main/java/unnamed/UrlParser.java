package unnamed;

import java.util.Locale;

/**
 * Splits a url, with or without its scheme, into its host (lowercased, without port, user or root dot),
 * its path and its query.
 */
public final class UrlParser {

    private UrlParser() {
    }

    public static ParsedUrl parse(String url) {
        String rest = url.trim();
        final int scheme = rest.indexOf("://");
        if (scheme >= 0) {
            rest = rest.substring(scheme + 3);
        }
        String query = "";
        final int q = rest.indexOf('?');
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        String path = "";
        final int slash = rest.indexOf('/');
        if (slash >= 0) {
            path = rest.substring(slash);
            rest = rest.substring(0, slash);
        }
        final int at = rest.lastIndexOf('@');
        if (at >= 0) {
            rest = rest.substring(at + 1);
        }
        final int colon = rest.indexOf(':');
        if (colon >= 0) {
            rest = rest.substring(0, colon);
        }
        // A fully qualified host ends in the root dot: "example.com." is "example.com"
        if (rest.length() > 1 && rest.endsWith(".")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        return new ParsedUrl(rest.toLowerCase(Locale.ROOT), path, query);
    }

    public static final class ParsedUrl {
        private final String base;
        private final String path;
        private final String query;

        ParsedUrl(String base, String path, String query) {
            this.base = base;
            this.path = path;
            this.query = query;
        }

        public String getBase() {
            return base;
        }

        public String getPath() {
            return path;
        }

        public String getQuery() {
            return query;
        }
    }
}
