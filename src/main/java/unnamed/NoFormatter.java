/*
 * Passes a value through as its toString text, with no formatting; a null value throws
 * NullPointerException.
 */
package unnamed;

import java.util.function.Function;

/**
 * Provides a string representation for the given argument.
 */
public class NoFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportNoFormatter";

    /**
     * Returns the string representation of the provided argument.
     *
     * @param value the value to get the string representation of.
     * @return the string representation.
     */
    @Override
    public String apply(Object value) {
        return value.toString();
    }
}
