/*
 * The CSV form of the formatter registry. render rebuilds the map from names to formatters for one
 * report from the options, groups, locale and licence. apply looks a name up, falls back to
 * NoFormatter, and wraps whatever it finds in CsvCommaEscapeDecorator. render must run before
 * apply; otherwise the map is empty and every name gets the wrapped default.
 */
package unnamed;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public class CsvFormatterRegistry implements ReportRenderer {

    private final Map<String, Function<Object, String>> formatters = new HashMap<>();
    private final Function<Object, String> defaultFormatter = new NoFormatter();

    @Override
    public void render(ReportOptions settings, GaiDirectInterfaceWrapper groups, Locale locale, License2 licenseInfo) {
        // Clearing the map drops the formatters built for the previous report, whose groups,
        // locale and licence may differ.
        formatters.clear();

        AnonymousUsernameFormatter anonymousUsernameFormatter = new AnonymousUsernameFormatter();
        formatters.put("ReportAnonymousUsernameFormatter", anonymousUsernameFormatter);
        // With anonymous ids asked for, both username keys share the one anonymous formatter instance.
        formatters.put("ReportUsernameFormatter",
                settings.isAnonymousIds() ? anonymousUsernameFormatter : new UsernameFormatter(groups));

        // Both group keys map to GroupPathFormatter here, so CSV group cells show the full path
        // instead of the group name.
        formatters.put(GroupFormatter.FORMATTER_NAME, new GroupPathFormatter(groups));
        formatters.put(GroupPathFormatter.FORMATTER_NAME, new GroupPathFormatter(groups));

        Function<Object, String> urlFormatter = new NoFormatter();
        // URL values are left unchanged, except that under an evaluation licence they pass through
        // EvaluationURLDecorator.
        formatters.put("ReportURLFormatter", licenseInfo.isEvaluation() ? new EvaluationURLDecorator(urlFormatter) : urlFormatter);

        formatters.put("ReportByteFormatter", new ByteFormatter(locale));
        formatters.put(KiloByteFormatter.FORMATTER_NAME, new KiloByteFormatter(locale));
        formatters.put("ReportLocalizedClassificationFormatter", new LocalizedClassificationFormatter(locale));
        formatters.put(HitVisitFormatter.FORMATTER_NAME, new CsvHitVisitFormatter());
        formatters.put("ReportBlockedFormatter", new CsvBlockedFormatter());
        formatters.put(DateFormatter.FORMATTER_NAME, new DateFormatter(locale));
        formatters.put(ElapsedTimeFormatter.FORMATTER_NAME, new ElapsedTimeFormatter());
        formatters.put("ReportPercentageFormatter", new CsvPercentageFormatter());
        formatters.put("ReportPercentageChartFormatter", new CsvPercentageChartFormatter());

        formatters.put("ReportNoFormatter", new NoFormatter());
        formatters.put("ReportLocalizedCategoryFormatter", new LocalizedCategoryFormatter(locale));
    }

    @Override
    public Function<Object, String> apply(String formatterName) {
        // Each call builds a new escaping decorator around the shared formatter, so even unknown
        // names come back escaped.
        return new CsvCommaEscapeDecorator(formatters.getOrDefault(formatterName, defaultFormatter));
    }

}
