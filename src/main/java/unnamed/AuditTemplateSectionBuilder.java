/*
 * Builds one report section of audit records from a scroll search against the metric server. The
 * template and report options become a search request, and the parsed hits stream into a table
 * writer. Query fields and table columns both come from the template's field list, in template
 * order and after the same ".keyword" replacement, so they line up. Output is CSV when the
 * hide-empty option is set and an HTML table otherwise. On a search or output failure the writer
 * is reset and an empty table carrying the error text is written instead.
 */
package unnamed;

import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.SearchResults;
import com.wc.reporter.metric.client.builders.SearchDataConsumer;
import com.wc.reporter.metric.client.builders.formatters.CsvTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.HtmlPageableTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.HtmlTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.styles.DataTableStyle;
import com.wc.reporter.metric.client.parsers.ReportAuditSearchResponseParser;
import com.wc.reporter.metric.client.queries.ReportAuditSectionQueryBuilder;
import com.wc.reporter.metric.client.queries.ReportSectionQueryBuilders;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.elasticsearch.ElasticsearchStatusException;

import unnamed.ReportOutput.ReportOutputException;
import wc.config.adapter.common.reporttemplates.entity.FieldTemplate;
import wc.config.adapter.common.reporttemplates.entity.SectionTemplate;

public class AuditTemplateSectionBuilder extends SectionBuilderBase {

    private static final String SECTION_NAME = "AuditTemplateSectionBuilder";

    /**
     * Field keys whose values add up across records. Whether the order-by key is in this set
     * decides the second argument of addOrderBy.
     */
    private static final Set<String> SUMMABLE_FIELDS = Set.of("bytes", "receivedbytes",
            "bytes.received", "sentbytes", "bytes.sent", "deniedhits", "deniedvisits", "duration",
            "hits", "bytes.lan.in", "bytes.lan.out", "session.duration", "session.hits",
            "timeonline", "totalbytes", "visits", "bytes.wan.in", "bytes.wan.out");

    public AuditTemplateSectionBuilder(SectionTemplate template, ReportConfig context,
            ReportContext formatters) {
        super(template, context, formatters);
    }

    /**
     * Returns the key unchanged. Each field key passes through here before the ".keyword"
     * replacement in the query stream.
     */
    private String mapFieldKey(String key) {
        return key;
    }

    private boolean isNotSummable(String val) {
        return !SUMMABLE_FIELDS.contains(val);
    }

    @Override
    public void buildSection(ReportOutput writer, ReportClient client) {


        // Row limit for both the query and the table: the template size when set, else 15. For
        // example, a template with no size asks for and shows 15 entries.
        final int size = (template.getSize() != null) ? template.getSize() : 15;
        ReportAuditSectionQueryBuilder queryBuilder = ReportSectionQueryBuilders.audit();
        // Shared filters (index, date range, option and template filters) go on before ordering,
        // size and fields are added.
        applyQueryFilters(queryBuilder);
        // The flag is true when the order-by key is not summable. For example, "hits" gives false
        // and a key outside the set, such as "user", gives true.
        queryBuilder.addOrderBy(template.getOrderby(), isNotSummable(template.getOrderby()));
        queryBuilder.setSize(size);
        // forEachOrdered keeps the query fields in template order.
        template
            .getFields()
            .stream()
            .map(FieldTemplate::getKey)
            .map(f -> mapFieldKey(f))
            .map(f -> f.replaceAll(".keyword", ""))
            .forEachOrdered(queryBuilder::addField);
        SearchDataConsumer tableBuilder;

        // CSV output when hide-empty is set. Otherwise an HTML table, which is pageable and takes
        // its own id from formatters.nextId() when the footer option is on.
        if (context.getOptions().isHideEmpty()) {
            tableBuilder = new CsvTableBuilder(writer);
        } else {

            HtmlTableBuilder htmlBuilder;
            if (context.getOptions().isIncludeFooter()) {
                htmlBuilder = new HtmlPageableTableBuilder(formatters.nextId(),
                        new DataTableStyle(), writer);
            } else {
                htmlBuilder = new HtmlTableBuilder(new DataTableStyle(), writer);
            }
            // Only the HTML table gets a leading "rank" column with an empty label, rendered by
            // the formatter registered under ReportCountFormatter's name.
            htmlBuilder.setRankFieldKey("rank");
            htmlBuilder.addField("rank", "",
                    formatters.getRecorder().getFormatter().apply(ReportCountFormatter.FORMATTER_NAME));
            tableBuilder = htmlBuilder;
        }
        tableBuilder.setTableTitle(template.getName());
        tableBuilder.setNumberOfEntries(size);


        // Columns use the same key replacement as the query fields so each parsed value finds its
        // column. Each column's formatter is looked up by the field's render type.
        template.getFields().stream().forEachOrdered(
                f -> tableBuilder.addField(f.getKey().replaceAll(".keyword", ""), f.getLabel(),
                        formatters.getRecorder().getFormatter().apply(f.getRenderType())));

        try {
            // Marks the output before the table is written, where the writer supports it, so the
            // catch block can reset it and drop a half-written table.
            if (writer.supportsMark()) {
                writer.mark();
            }
            // The parser writes rows through tableBuilder as hits arrive. The returned results are
            // used only for the trailing HTML comment below.
            List<SearchResults> results = client.performScrollSearch(
                    queryBuilder.buildSearchRequest(), new ReportAuditSearchResponseParser(
                            tableBuilder));

            // HTML output also gets the results, with markup characters escaped, inside an HTML
            // comment, one per line.
            if (!context.getOptions().isHideEmpty()) {
                writer.accept("<!-- \n");
                for (SearchResults result : results) {
                    writer.accept(escapeMarkup(result.toString()));
                    writer.accept("\n");

                }
                writer.accept("-->\n");
            }
        } catch (ReportOutputException | IOException | ElasticsearchStatusException e) {

            // Logging depends on the application logger being enabled. The reset and error table
            // below run either way.
            if (AppLogger.getInstance().isEnabled()) {
                AppLogger.getInstance().log(SECTION_NAME, "buildSection",
                        String.format("ERROR: While query metric server for audit section. %s", e));
            }
            try {
                // Rolls the writer back so the error table replaces any partial output. If that
                // fails, a ReportOutputException carrying both causes is thrown.
                writer.reset();
            } catch (IOException e1) {
                if (AppLogger.getInstance().isEnabled()) {
                    AppLogger
                        .getInstance()
                        .log(SECTION_NAME, "buildSection",
                                String.format("ERROR: While resetting output stream. %s", e1));
                }
                throw new ReportOutputException("ERROR: While resetting output due to " + e + ". "
                    + e1, e1);
            }
            // Writes an empty table whose closing text shows the REST status for an Elasticsearch
            // status error and the exception's localized message otherwise.
            tableBuilder.start();
            tableBuilder.stop(Optional.of(String.format(
                    "Metric Server Error: %s",
                    (e instanceof ElasticsearchStatusException ? ((ElasticsearchStatusException) e)
                        .status() : e.getLocalizedMessage()))));
        }
    }
}
