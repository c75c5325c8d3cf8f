/*
 * Renders one top-N section. buildSection configures a top query from the template's filters,
 * group-by, order-by, size and fields, then chooses a CSV or HTML table builder. It declares the
 * table columns with formatters looked up by render type and runs the search so the response
 * parser fills the table. On a server or I/O failure it rewinds the output to the mark and writes
 * the table again, holding only the error message.
 */
package unnamed;

import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.SearchResults;
import com.wc.reporter.metric.client.builders.SearchDataConsumer;
import com.wc.reporter.metric.client.builders.formatters.CsvTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.HtmlPageableTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.HtmlTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.styles.DataTableStyle;
import com.wc.reporter.metric.client.parsers.ReportTopSearchResponseParser;
import com.wc.reporter.metric.client.queries.ReportSectionQueryBuilders;
import com.wc.reporter.metric.client.queries.ReportTopSectionQueryBuilder;

import java.io.IOException;
import java.util.Optional;

import org.elasticsearch.ElasticsearchStatusException;

import wc.config.adapter.common.reporttemplates.entity.FieldTemplate;
import wc.config.adapter.common.reporttemplates.entity.SectionTemplate;

/**
 * Builds a section that uses a top metric query for gathering data in a tabular representation.
 *
 *
 */
public class TopTemplateSectionBuilder extends SectionBuilderBase {

    private static final String LOG_SOURCE = "TopTemplateSectionBuilder";

    /**
     * Creates the builder.
     *
     * @param template the template for the section we are creating.
     * @param request  the report request.
     * @param context  the report context.
     */
    public TopTemplateSectionBuilder(final SectionTemplate template, final ReportConfig request, final ReportContext context) {
        super(template, request, context);
    }

    /**
     * Returns the result column key for a field. Percentage-rendered fields read key + "_percent"
     * and bar-chart fields read key + "_barchart_percent", so "hits" becomes "hits_percent".
     * Render types match ignoring case.
     */
    private String columnKey(final FieldTemplate fieldTemplate) {
        if ("ReportPercentageFormatter".equalsIgnoreCase(fieldTemplate.getRenderType())) {
            return fieldTemplate.getKey() + "_percent";
        }
        if ("ReportPercentageChartFormatter".equalsIgnoreCase(fieldTemplate.getRenderType())) {
            return fieldTemplate.getKey() + "_barchart_percent";
        }
        return fieldTemplate.getKey();
    }

    /**
     * Builds the content (HTML, Text, or CSV format) for the section.
     *
     * @param outputStream receives the content for the section.
     * @param client       interface to query and receive metric server results.
     */
    @Override
    public void buildSection(final ReportOutput outputStream, final ReportClient client) {
        // Templates without a size get 250 rows, and the same number is passed to the query and to
        // the table builder.
        int recordSize = template.getSize() != null ? template.getSize() : 250;
        ReportTopSectionQueryBuilder queryBuilder = ReportSectionQueryBuilders.top();
        applyQueryFilters(queryBuilder);
        queryBuilder.addGroupBy(template.getGroupby());
        queryBuilder.addOrderBy(template.getOrderby(), false);
        if ("vpn".equalsIgnoreCase(template.getDatatype())) {
            queryBuilder.addLogoffDatetimeFilter(true);
        }
        queryBuilder.setSize(recordSize);
        // The first field is skipped here, so it becomes a table column but is not requested as a
        // query field. Only ReportPercentageFormatter fields, not chart ones, get a percent field.
        template.getFields().stream().skip(1).forEachOrdered(fieldTemplate -> {
            String key = fieldTemplate.getKey();
            queryBuilder.addField(key);
            if ("ReportPercentageFormatter".equalsIgnoreCase(fieldTemplate.getRenderType())) {
                queryBuilder.addPercentField(key);
            }
        });
        // The order-by field always gets a percent value as well.
        queryBuilder.addPercentField(template.getOrderby());

        final SearchDataConsumer tableBuilder;
        // isHideEmpty selects CSV output. Otherwise isIncludeFooter chooses a pageable HTML table,
        // which takes an id from formatters.nextId(), over a plain one.
        if (context.getOptions().isHideEmpty()) {
            tableBuilder = new CsvTableBuilder(outputStream);
        } else {
            HtmlTableBuilder htmlTableBuilder = context.getOptions().isIncludeFooter()
                    ? new HtmlPageableTableBuilder(formatters.nextId(),
                    new DataTableStyle(),
                            outputStream)
                    : new HtmlTableBuilder(
                            new DataTableStyle(),
                            outputStream);
            // The rank column is added before the template's fields and uses
            // "ReportCountFormatter", the name CountFormatter declares, so ranks get a trailing
            // parenthesis.
            htmlTableBuilder.setRankFieldKey("rank");
            if (template.getGroupby().equalsIgnoreCase("category")) {
                // For category-grouped sections, the report's notes value is passed as an excluded
                // category.
                htmlTableBuilder.addExcludedCategory(context.getReport().getNotes());
            }
            htmlTableBuilder.addField("rank", "", formatters.getRecorder().getFormatter().apply("ReportCountFormatter"));
            tableBuilder = htmlTableBuilder;
        }
        tableBuilder.setTableTitle(template.getName());
        tableBuilder.setNumberOfEntries(recordSize);
        // All fields, including the first one skipped above, become columns. Each is keyed by the
        // lowercased columnKey, labelled by the field label and formatted by the formatter named
        // in its render type.
        template.getFields().stream().forEachOrdered(fieldTemplate ->
                tableBuilder.addField(columnKey(fieldTemplate).toLowerCase(),
                        fieldTemplate.getLabel(),
                        formatters.getRecorder().getFormatter().apply(fieldTemplate.getRenderType()))
        );

        try {
            // Marking before the search lets the error path reset away any rows the parser already
            // wrote.
            if (outputStream.supportsMark()) {
                outputStream.mark();
            }
            final SearchResults results = client.performSearch(
                    queryBuilder.buildSearchRequest(),
                    new ReportTopSearchResponseParser(tableBuilder)
            );
            // In HTML mode, the raw search results are appended inside an HTML comment, escaped by
            // escapeMarkup.
            if (!context.getOptions().isHideEmpty()) {
                outputStream.accept("<!-- \n");
                outputStream.accept(escapeMarkup(results.toString()));
                outputStream.accept("\n-->\n");
            }
        } catch (IOException | ElasticsearchStatusException e) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_SOURCE, "buildSection", String.format("ERROR: While query metric server for top section. %s", e));
            }
            // If the reset fails, a ReportOutputException carrying both the search error and the
            // reset error is thrown, and no error table is written.
            try {
                outputStream.reset();
            } catch (IOException ex) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(LOG_SOURCE, "buildSection", String.format("ERROR: While resetting output stream. %s", ex));
                }
                throw new ReportOutput.ReportOutputException("ERROR: While resetting output due to " + e + ". " + ex, ex);
            }
            // The table is started afresh and stopped with an error text: the status for an
            // ElasticsearchStatusException, otherwise the exception's localized message.
            tableBuilder.start();
            tableBuilder.stop(Optional.of(String.format("Metric Server Error: %s",
                    e instanceof ElasticsearchStatusException ? ((ElasticsearchStatusException) e).status() : e.getLocalizedMessage())));
        }
    }
}
