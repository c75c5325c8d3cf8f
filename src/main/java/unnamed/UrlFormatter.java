/*
 * Wraps the subclass-formatted URL text in an anchor tag when links are enabled and the URL has an
 * allowed scheme; otherwise it returns the formatted text alone.
 */
package unnamed;

import java.util.Locale;
import java.util.function.Function;

/**
 * Base class for URL formatters providing the following:
 *
 * - hyperlink generation
 * - quote encoding
 *
 * subclass(es) provide formatting logic.
 */
public abstract class UrlFormatter implements Function<String, String> {

    public static final String formatName = "ReportURLFormatter";
    public final boolean linkEnabled;

    public UrlFormatter(boolean linkEnabled) {
        this.linkEnabled = linkEnabled;
    }

    public abstract String formatText(String url);

    @Override
    public String apply(String unformattedValue) {
        if (linkEnabled && hasLinkableScheme(unformattedValue)) {
            return "<a href=\"" + escapeQuotes(unformattedValue) + "\" target=\"_blank\">"
                    + formatText(unformattedValue) + "</a>";
        } else {
            return formatText(unformattedValue);
        }
    }

    private String escapeQuotes(String url) {
        // Ampersands become &amp; and double quotes become %22, so a quote inside the URL does not
        // close the double-quoted href attribute.
        return url.replace("&", "&amp;").replaceAll("\"", "%22");
    }

    private static boolean hasLinkableScheme(String url) {
        // Control characters and spaces are removed before looking for the scheme, so " java
        // script:x" is judged by the scheme javascript.
        String compact = url.replaceAll("[\\x00-\\x20]", "");
        int colon = compact.indexOf(':');
        // No colon means a relative reference, which is linked.
        if (colon < 0) {
            return true;
        }
        // A slash, question mark or hash before the first colon means that colon belongs to a
        // path, query or fragment, as in "/a:b". Such a value is treated as relative and linked.
        for (int i = 0; i < colon; i++) {
            char c = compact.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                return true;
            }
        }
        // Otherwise only http, https and ftp, compared without regard to case, produce a link; for
        // example "mailto:x" is shown as plain text.
        String scheme = compact.substring(0, colon).toLowerCase(Locale.ROOT);
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("ftp");
    }

}
