/*
 * Always returns a non-breaking space entity and ignores the input, null included.
 */
package unnamed;

import java.util.function.Function;

public class SpaceFormatter implements Function<String, String> {

    public static final String formatName = "ReportSpaceFormatter";

    @Override
    public String apply(String unformattedValue) {
        return "&nbsp;";
    }
}
