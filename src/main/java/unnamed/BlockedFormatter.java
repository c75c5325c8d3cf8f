/*
 * Turns a blocked flag into the HTML report marker "D-" or an empty string.
 */
package unnamed;

import java.util.function.Function;

/**
 * Provides a string representation for the given block filter applied flag.
 *
 *
 */
public class BlockedFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportBlockedFormatter";

    /**
     * Returns D- if true or nothing (meaning it passed the filter rules) for false.
     *
     * @param blocked should always be a boolean of whether or not the data should be visible or not.
     * @return the string representation or nothing.
     */
    @Override
    public String apply(Object blocked) {
        // Boolean.valueOf matches only the text "true", ignoring case, so any other value, such as
        // "yes" or "1", counts as not blocked.
        return Boolean.valueOf(blocked.toString())?"D-":"";
    }
}
