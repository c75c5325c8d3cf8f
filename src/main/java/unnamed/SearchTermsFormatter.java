/*
 * Extracts search terms from a search engine result URL. The URL's host selects which query
 * parameters hold the terms. The matching parameter values are split into words, joined with
 * spaces and passed to QueryTemplates.normalize.
 */
package unnamed;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class SearchTermsFormatter implements Function<String, String> {

    public static final String formatName = "ReportSearchTermsFormatter";

    /**
     * Each key includes its equals sign, so a parameter such as qs is not taken for q. Hosts
     * outside this list get no keys and contribute no terms.
     */
    private String[] getQueryKeys(String host) {
        String[] retValue;

        if (host.contains("google.")) {
            retValue = new String[]{"q="};

        } else if (host.contains("search.yahoo.")) {
            retValue = new String[]{"p=", "command="};

        } else if (host.contains(".bing.")) {
            retValue = new String[]{"query=", "q="};

        } else if (host.contains(".youtube.")) {
            retValue = new String[]{"q=", "search_query="};

        } else {
            retValue = new String[0]; // bypass the filters if not interested in the engine
        }

        return retValue;
    }

    @Override
    public String apply(String unformattedValue) {
        String retValue;

        if (unformattedValue != null && !unformattedValue.isEmpty()) {

            List<String> terms = new ArrayList<>();

            try {
                URL url = new URL(unformattedValue);

                String queryParams = url.getQuery();

                // A URL without a query still reaches normalization, with an empty string.
                if (queryParams != null && !queryParams.isEmpty()) {

                    // Lowercasing before matching makes the keys match in any case. Turning pluses
                    // into %20 makes both encodings of a space split the same way.
                    queryParams = queryParams.toLowerCase();
                    queryParams = queryParams.replaceAll("\\+", "%20");

                    String[] templates = queryParams.split("&");
                    String[] queryKeys = getQueryKeys(url.getHost());

                    for (String template : templates) {
                        for (String queryKey : queryKeys) {
                            if (template.startsWith(queryKey)) {
                                // An empty parameter value such as a bare "q=" adds nothing.
                                if (!template.substring(queryKey.length()).isEmpty()) {

                                    // Only %20 separates terms; other percent escapes stay encoded
                                    // in the collected words.
                                    terms.addAll(Arrays.asList(template.substring(queryKey.length()).split("%20")));
                                }
                            }
                        }
                    }

                }

                StringBuilder builder = new StringBuilder();
                terms.stream().forEachOrdered((attr) -> {
                    builder.append(attr).append(" ");
                });

                // Each term is followed by one space, so for the example above the text before
                // normalization is "red shoes ".
                retValue = QueryTemplates.normalize(builder.toString());

            } catch (MalformedURLException ex) {
                // A malformed URL is logged when the logger is enabled and yields an empty string
                // rather than an exception.
                if (AppLogger.instance().isEnabled()) {
                    AppLogger.instance().log(SearchTermsFormatter.formatName, "apply",
                            String.format("ERROR: Invalid URL %s. %s", unformattedValue, ex));

                }
                retValue = "";
            }

        } else {
            retValue = "";
        }

        return retValue;
    }

}
