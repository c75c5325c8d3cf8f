/*
 * The registry used outside CSV output; it follows the same contract as the CSV one but holds a
 * larger set of formatters. render rebuilds the map from names to formatters for one report. It
 * then picks the URL formatter from the section title and wraps it for evaluation licences. apply
 * returns the mapped formatter without any wrapping, or NoFormatter for unknown names, and an
 * empty map until render has run.
 */
package unnamed;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public class FormatterRegistry implements ReportRenderer {

    private final Map<String, Function<Object, String>> formatters = new HashMap<>();
    private final Function<Object, String> defaultFormatter = new NoFormatter();

    @Override
    public void render(ReportOptions settings, GaiDirectInterfaceWrapper groups, Locale locale, License2 licenseInfo) {
        // Clears out the previous report's entries before rebuilding.
        formatters.clear();

        AnonymousUsernameFormatter anonymousUsernameFormatter = new AnonymousUsernameFormatter();
        formatters.put("ReportAnonymousUsernameFormatter", anonymousUsernameFormatter);
        formatters.put("ReportUsernameFormatter",
                settings.isAnonymousIds() ? anonymousUsernameFormatter : new UsernameFormatter(groups));

        // Unlike the CSV registry, the group key maps to GroupFormatter here, so group cells show
        // the group's name rather than its path.
        formatters.put(GroupFormatter.FORMATTER_NAME, new GroupFormatter(groups));
        formatters.put(GroupPathFormatter.FORMATTER_NAME, new GroupPathFormatter(groups));
        formatters.put("ReportWrapURLFormatter", new WrapURLFormatter(true));
        formatters.put("ReportSingleURLFormatter", new SingleURLFormatter(true));
        formatters.put("ReportTextURLFormatter", new TextURLFormatter());

        // The three URL formatters must already be in the map, because the choice reads them back
        // from it: a full type gets the wrap formatter, a text type gets the text formatter, and
        // anything else gets the single formatter.
        Function<Object, String> urlFormatter;
        if (ReportOptions.isFullType(settings.getSectionTitle())) {
            urlFormatter = formatters.get("ReportWrapURLFormatter");
        } else if (ReportOptions.isTextType(settings.getSectionTitle())) {
            urlFormatter = formatters.get("ReportTextURLFormatter");
        } else {
            urlFormatter = formatters.get("ReportSingleURLFormatter");
        }
        // A new decorator is built on each render, so the one-in-ten banner count restarts for
        // every report.
        formatters.put("ReportURLFormatter", licenseInfo.isEvaluation() ? new EvaluationURLDecorator2(urlFormatter) : urlFormatter);

        formatters.put("ReportBlockedFormatter", new BlockedFormatter());
        formatters.put("ReportByteFormatter", new ByteFormatter(locale));
        formatters.put(KiloByteFormatter.FORMATTER_NAME, new KiloByteFormatter(locale));
        formatters.put("ReportClassificationFormatter", new ClassificationFormatter());
        formatters.put("ReportLocalizedClassificationFormatter", new LocalizedClassificationFormatter(locale));
        formatters.put(DecimalNumberFormatter.FORMATTER_NAME, new DecimalNumberFormatter(locale));
        formatters.put("ReportCountFormatter", new CountFormatter(locale));
        formatters.put(DateFormatter.FORMATTER_NAME, new DateFormatter(locale));
        formatters.put(HitVisitFormatter.FORMATTER_NAME, new HitVisitFormatter());
        formatters.put(ElapsedTimeFormatter.FORMATTER_NAME, new ElapsedTimeFormatter());
        formatters.put("ReportPercentageFormatter", new PercentageFormatter());
        formatters.put("ReportPercentageChartFormatter", new PercentageChartFormatter());

        formatters.put("ReportNoFormatter", new NoFormatter());
        formatters.put("ReportLocalizedCategoryFormatter", new LocalizedCategoryFormatter(locale));
    }

    @Override
    public Function<Object, String> apply(String formatterName) {
        // The result is not escaped; only the CSV registry wraps its formatters.
        return formatters.getOrDefault(formatterName, defaultFormatter);
    }

}
