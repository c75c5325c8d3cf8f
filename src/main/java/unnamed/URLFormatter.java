/*
 * Base for URL cell formatters: subclasses supply the display text through format, and apply
 * chooses between plain text and an HTML anchor. With links on, the display text is formatted from
 * the HTML-escaped URL, and an anchor is built only when hasWebScheme accepts the URL. With links
 * off, format receives the raw URL unescaped.
 */
package unnamed;

import java.util.Locale;
import java.util.function.Function;

/**
 * Provides an&lt;a href&gt; an HTML link or not if indicated by linkEnabled.
 *
 * The URL's display text is produced by the subclass.
 *
 *
 */
public abstract class URLFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportURLFormatter";
    public final boolean linkEnabled;

    /**
     * Creates the formatter with the given link flag.
     *
     * @param linkEnabled can create a link if the value is true.
     */
    public URLFormatter(boolean linkEnabled) {
        this.linkEnabled = linkEnabled;
    }

    /**
     * Produces the display text for the URL.
     *
     * @param str the original url.
     * @return the display text.
     */
    public abstract String format(final String str);

    /**
     * Provides an&lt;a href&gt; an HTML link or not if indicated by linkEnabled.
     *
     * @param url the URL.
     * @return the HTML link or string.
     */
    @Override
    public String apply(Object url) {
        String result = url.toString();
        if (linkEnabled) {
            String text = format(escapeHtml(result));
            if (!hasWebScheme(result)) {
                return text;
            }
            // Quotes become %22 before HTML escaping, so the href attribute holds no raw quote.
            // The target "_blank" opens the link in a new window or tab.
            return "<a href=\"" + escapeHtml(escapeQuotes(result)) + "\" target=\"_blank\">" + text + "</a>";
        }
        return format(result);
    }

    private String escapeQuotes(final String str) {
        return str.replaceAll("\"", "%22");
    }

    private static String escapeHtml(final String str) {
        StringBuilder sb = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean hasWebScheme(final String url) {
        // Characters 0x00 to 0x20, which are the control characters and the space, are removed and
        // the text is lowercased before the scheme is read, so " HTTP:x" counts as http.
        String s = url.replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ENGLISH);
        int colon = s.indexOf(':');
        // Text with no colon, or with a prefix that is not a valid scheme such as "a/b" in
        // "a/b:c", is treated as relative and linked. Of real schemes only http and https are
        // linked, so "mailto:a" stays text.
        if (colon < 0) {
            return true;
        }
        String scheme = s.substring(0, colon);
        if (!scheme.matches("[a-z][a-z0-9+.\\-]*")) {
            return true;
        }
        return "http".equals(scheme) || "https".equals(scheme);
    }
}
