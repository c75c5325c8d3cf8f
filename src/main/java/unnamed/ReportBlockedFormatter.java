/*
 * Renders a flag string as "D-" when it reads as "true", ignoring case, and as an empty string for
 * anything else, null included.
 */
package unnamed;

import java.util.function.Function;

public class ReportBlockedFormatter implements
        Function<String, String> {

     public static final String FORMATTER_NAME = "ReportBlockedFormatter";

    @Override
    public String apply(String blocked) {
        return Boolean.valueOf(blocked) ? "D-" : "";
    }
}
