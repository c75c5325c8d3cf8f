/*
 * Returns its input as given; the registry also uses it as the fallback for unknown format names.
 */
package unnamed;

import java.util.function.Function;

/**
 * Perform No formatting.
 */
public class NoFormatter2 implements Function<String, String> {

    public static final String formatName = "ReportNoFormatter";

    @Override
    public String apply(String unFormattedValue) {
        return unFormattedValue;
    }

}
