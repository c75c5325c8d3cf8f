/*
 * Builds a labelled key/value table for one section from the report parameters rather than from
 * query results. Each of the section's fields looks up its key in the parameter map. Fields whose
 * value is missing or empty are dropped. The rest are run through the field's formatter and
 * passed, in field order, to the shared formatter's table builder. The parameter map, locale,
 * formatter and section id are all fixed when the renderer is constructed.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

import wc.reporter.reports.components.ReportKeyValueSection;

/**
 * Renders the table of values for each key having non empty value.
 */
public class ReportKeyValueRenderer implements SectionRenderer {

    private final ReportKeyValueSection section;
    public final Map<String, String> values;
    private final Locale locale;
    private final HtmlHelper2 formatter;
    private final int sectionId;

    public ReportKeyValueRenderer(ReportKeyValueSection section, ReportConfig reportConfig, ReportRenderContext renderContext) {
        this.section = section;
        this.values = renderContext.getReportParams();
        this.locale = reportConfig.getSettings().getLocale();
        this.formatter = renderContext.getFormatter();
        // The id is drawn once, here, from the render context's shared counter, so the order in
        // which renderers are constructed decides each table's "filterSectionN" name.
        this.sectionId = renderContext.nextSequence();
    }

    @Override
    public String render(JSONObject results) {
        // A LinkedHashMap keeps the section's field order. Because the key is the rendered label
        // with its tooltip, two fields with an identical label and tooltip collapse into one row
        // that holds the later value.
        final Map<String, String> tableEntries = new LinkedHashMap<>(section.fieldsGet().size());
        section.fieldsGet()
                .stream()
                .filter(field -> ! values.getOrDefault(field.keyGet(), "").isEmpty())                   //Do not show fields with empty values
                .forEachOrdered(
                        field -> tableEntries.put(
                                ReportUtilities.buildLabelWithTooltip(field.labelGet(), Optional.ofNullable(field.hoverGet()), locale),
                                formatter.getContentRenderer().apply(field.formatterGet()).apply(values.getOrDefault(field.keyGet(), ""))));
        // Headers are produced only when at least one column title is set, and a missing title
        // becomes an empty string. For example, a key title of "Name" alone gives the header pair
        // ("Name", "").
        Optional<Map.Entry<String, String>> columnHeaders = Optional.empty();
        if (section.keyColumnTitleGet() != null || section.valueColumnTitleGet() != null) {
            columnHeaders = Optional.of(
                    new AbstractMap.SimpleEntry<>(
                            section.keyColumnTitleGet() != null ? ReportUtilities.resolveLocalizedLabel(section.keyColumnTitleGet(), locale) : "",
                            section.valueColumnTitleGet() != null ? ReportUtilities.resolveLocalizedLabel(section.valueColumnTitleGet(), locale) : ""));
        }
        return formatter.buildKeyValueTable(
                "filterSection" + sectionId,
                ReportUtilities.resolveLocalizedLabel(section.titleGet(), locale),
                section.anchorGet() != null ? Optional.ofNullable(ReportUtilities.resolveLocalizedLabel(section.anchorGet(), locale)) : Optional.empty(),
                columnHeaders,
                tableEntries);
    }
}
