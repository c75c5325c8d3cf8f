/*
 * Maps a classification name to its localized display name. The constructor reads the
 * classification set of the "Default" configuration from classificationManager, stores a localized
 * name on each entry and indexes the entries by name. apply then looks the argument up in that
 * index, falling back to ClassificationIndexes.NEUTRAL, and passes "totals" through unchanged.
 */
package unnamed;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import wc.reporter.configurables.classification;
import wc.reporter.configurables.classificationManager;
import wc.reporter.reports.components.ReportLabel;

/**
 * Provides a localized name for a custom classification.
 */
public class LocalizedClassificationFormatter implements Function<Object, String> {

    public static final String FORMATTER_NAME = "ReportLocalizedClassificationFormatter";
    private final Map<String, classification> classificationsByName;
    private final classification defaultClassification;
    private final Locale locale;

    /**
     * Creates a classification formatter.
     *
     * @param locale the desired locale.
     */
    public LocalizedClassificationFormatter(final Locale locale) {
        this.locale = locale;
        this.classificationsByName = classificationManager.getInstance().getConfigurationByName("Default")
                .getSet().stream()
                .map(classification -> {
                    // Writes the localized name onto each classification object returned by the
                    // set, resolved from its name, its property keyword and the "propPulldowns"
                    // bundle key.
                    classification.localizedNameSet(ReportUtilities.resolveLocalizedLabel(
                            new ReportLabel(classification.nameGet(), classification.getPropertyKeyword(), "propPulldowns"),
                            locale
                    ));
                    return classification;
                })
                .collect(Collectors.toMap(classification -> classification.nameGet(), classification -> classification));

        this.defaultClassification = ClassificationIndexes.NEUTRAL;
    }

    /**
     * Provides the localized name for the contained classification.
     *
     * @param classificationName the original arg thats the name of the classification.
     * @return the localized classification name.
     */
    @Override
    public String apply(Object classificationName) {
        if ("totals".equalsIgnoreCase(classificationName.toString())) {
            return classificationName.toString();
        }
        // The lookup uses the argument object itself as the key, so only a String equal to a
        // stored name matches. Anything else gets the neutral classification's localized name.
        return classificationsByName.getOrDefault(classificationName, defaultClassification).localizedNameGet();
    }
}
