/*
 * Builds a table from format names to string formatters, using the report options, group tree,
 * locale and license, and serves lookups by name through apply. populate must run before apply
 * gives anything useful: until then, and for any name populate did not register, apply returns the
 * shared NoFormatter2 fallback. Each populate call rebuilds the whole table.
 */
package unnamed;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public class FormatterRegistry2 implements Function<String, Function<String, String>> {

    /**
     * Written only by populate and read by apply, so the lookups reflect the options of the most
     * recent populate call.
     */
    private final Map<String, Function<String, String>> formatters = new HashMap<>();
    /**
     * Fallback returned by apply for names with no entry; this instance is separate from the one
     * registered under NoFormatter2.formatName.
     */
    private final Function<String, String> defaultFormatter = new NoFormatter2();

    public void populate(ReportOptions currentReportOptions,
            GaiDirectInterfaceWrapper groupTree,
            Locale locale,
            License2 licenseInfo) {

        // Clearing first keeps entries from an earlier populate call from outliving the options
        // that produced them.
        formatters.clear();

        AnonymousUsernameFormatter2 usernameFormatter = new AnonymousUsernameFormatter2();
        formatters.put("ReportAnonymousUsernameFormatter", usernameFormatter);
        // With anonymous ids on, both username keys map to the same anonymous formatter instance,
        // so plain usernames are hidden as well.
        formatters.put("ReportUsernameFormatter", currentReportOptions.isAnonymousIds() ? usernameFormatter : new ReportUsernameFormatter(groupTree));
        formatters.put(GroupFormatter2.formatName, new GroupFormatter2(groupTree));
        formatters.put(GroupPathFormatter2.formatName, new GroupPathFormatter2(groupTree));

        // The default URL formatter is chosen from the report options.
        formatters.put("ReportWrapURLFormatter", new ReportWrapURLFormatter(true));
        formatters.put(SingleURLFormatter2.formatName, new SingleURLFormatter2(true));
        formatters.put(TextURLFormatter2.formatName, new TextURLFormatter2());

        Function<String, String> defaultType;
        // The full type is tested before the text type, so a title satisfying both picks the wrap
        // formatter; anything else falls to the single URL formatter.
        if (ReportOptions.isFullType(currentReportOptions.getSectionTitle())) {
            defaultType = formatters.get("ReportWrapURLFormatter");
        } else if (ReportOptions.isTextType(currentReportOptions.getSectionTitle())) {
            defaultType = formatters.get(TextURLFormatter2.formatName);
        } else {
            defaultType = formatters.get(SingleURLFormatter2.formatName);
        }

        // Only the entry under UrlFormatter.formatName gets the evaluation decorator; the three
        // concrete URL formatters stay registered undecorated under their own names.
        defaultType = licenseInfo.isEvaluation() ? new ReportEvaluationURLDecorator(defaultType) : defaultType;
        formatters.put(UrlFormatter.formatName, defaultType);

        formatters.put("ReportBlockedFormatter", new ReportBlockedFormatter());
        formatters.put("ReportByteFormatter", new ReportByteFormatter(locale));
        formatters.put(KiloByteFormatter2.formatName, new KiloByteFormatter2(locale));
        formatters.put("ReportClassificationFormatter", new ReportClassificationFormatter());
        formatters.put(LocalizedClassificationFormatter2.formatName, new LocalizedClassificationFormatter2(locale));
        formatters.put("ReportDecimalNumberFormatter", new ReportDecimalNumberFormatter(locale));
        formatters.put("ReportCountFormatter", new ReportCountFormatter(locale));
        formatters.put("ReportDateFormatter", new ReportDateFormatter(locale));
        formatters.put(HitVisitFormatter2.formatName, new HitVisitFormatter2());
        formatters.put(NonZeroElapsedTimeFormatter.formatName, new NonZeroElapsedTimeFormatter());
        formatters.put("ReportElapsedTimeFormatter", new ReportElapsedTimeFormatter());
        formatters.put(PercentageFormatter2.formatName, new PercentageFormatter2());
        formatters.put(PercentageChartFormatter2.formatName, new PercentageChartFormatter2());
        formatters.put(HourFormatter.formatName, new HourFormatter());
        formatters.put(SpaceFormatter.formatName, new SpaceFormatter());
        formatters.put(NoFormatter2.formatName, new NoFormatter2());
        formatters.put(SearchEngineFormatter.formatName, new SearchEngineFormatter());
        formatters.put(SearchTermsFormatter.formatName, new SearchTermsFormatter());
        formatters.put(LocalizedCategoryFormatter2.formatName, new LocalizedCategoryFormatter2(locale));
    }

    @Override
    public Function<String, String> apply(String formatName) {
        // Unknown or null names do not throw; they resolve to the fallback formatter.
        return formatters.getOrDefault(formatName, defaultFormatter);
    }
}
