/*
 * Marks a row as a hit unless the value parses as boolean true: "true" in any case gives an empty
 * string, and anything else, null included, gives "(Hit)".
 */
package unnamed;

import java.util.function.Function;

public class HitVisitFormatter2 implements Function<String, String> {

    public static final String formatName = "ReportHitVisitFormatter";

    @Override
    public String apply(String unformattedValue) {
        return Boolean.valueOf(unformattedValue) ? "" : "(Hit)";
    }
}
