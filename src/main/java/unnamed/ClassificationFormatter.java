/*
 * Renders a classification name as an empty div whose CSS classes, classificationBadge plus the
 * lowercased name, style it as the badge circle.
 */
package unnamed;

import java.util.Locale;
import java.util.function.Function;

/**
 * Provides an icon for the given classification name.
 *
 *
 */
public class ClassificationFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportClassificationFormatter";

    /**
     * Creates a string that ends up being rendered as a circle colored like the classification badge.
     *
     * @param classificationName the name of the classification.
     * @return the icon HTML wrapped string.
     */
    @Override
    public String apply(Object classificationName) {
        // Locale.ENGLISH keeps lowercasing independent of the default locale; for example "High"
        // yields the classes "classificationBadge high".
        return String.format("<div class=\"classificationBadge %s\"></div>", classificationName.toString().toLowerCase(Locale.ENGLISH));
    }
}
