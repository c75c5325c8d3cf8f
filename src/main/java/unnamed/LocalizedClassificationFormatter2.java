/*
 * Maps classification names to their localized display names for one locale. The constructor loads
 * the "Default" configuration's classifications once, stores a localized name on each and indexes
 * them by name, so apply only does map lookups.
 */
package unnamed;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import wc.reporter.configurables.classification;
import wc.reporter.configurables.classificationManager;
import wc.reporter.reports.components.ReportLabel;

public class LocalizedClassificationFormatter2 implements Function<String, String> {

    public static final String formatName = "ReportLocalizedClassificationFormatter";

    private final Map<String, classification> classificationsByName;
    private final classification defaultClassification;
    private final Locale locale;

    public LocalizedClassificationFormatter2(Locale locale) {
        this.locale = locale;
        classificationsByName = classificationManager.getInstance()
                .getConfigurationByName("Default")
                .getSet().stream().map((c) -> {
                    // Each label is resolved with the item's own property keyword under the
                    // pulldown group. This resolution cost is paid once per formatter instead of
                    // once per value.
                    c.localizedNameSet(ReportUtilities.resolveLocalizedLabel(new ReportLabel(c.nameGet(),c.getPropertyKeyword(),"propPulldowns"),locale));
                    return c;
                })
                .collect(Collectors.toMap((classification c) -> c.nameGet(), (classification c) -> c));
        defaultClassification = ClassificationIndexes.NEUTRAL;
    }

    @Override
    public String apply(String unformattedValue) {
        // "Totals" in any letter case is returned as given; unknown names fall back to the neutral
        // classification's localized name.
        return "totals".equalsIgnoreCase(unformattedValue)
                ? unformattedValue
                : classificationsByName.getOrDefault(unformattedValue, defaultClassification).localizedNameGet();
    }
}
