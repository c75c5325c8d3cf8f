/*
 * Maps a URL or host string to a search engine name by substring match, and returns an empty
 * string for null, empty or unrecognised input.
 */
package unnamed;

import java.util.function.Function;

public class SearchEngineFormatter implements Function<String, String> {

    public static final String formatName = "ReportSearchEngineFormatter";

    @Override
    public String apply(String unformattedValue) {
        String retValue = "";

        if (unformattedValue != null && !unformattedValue.isEmpty()) {

            // The tests run in order and the first match wins, so any string containing "google."
            // is reported as Google even if another fragment also appears.
            if (unformattedValue.contains("google.")) {
                retValue = "Google";

            } else if (unformattedValue.contains("search.yahoo.")) {
                retValue = "Yahoo";

            } else if (unformattedValue.contains(".live.")) {
                retValue = "Live";

            } else if (unformattedValue.contains(".bing.")) {
                retValue = "Bing";

            } else if (unformattedValue.contains(".youtube.")) {
                retValue = "YouTube";

            }

        }

        return retValue;
    }
}
