/*
 * Builds a heatmap section from a single search against the metric server. The template's fields
 * become both query fields and table columns, and the parser fills a heatmap table: CSV under
 * hide-empty, HTML otherwise. HTML output is followed by the search result's text inside an HTML
 * comment. On an IOException or Elasticsearch status error, the output is reset and an empty
 * heatmap table with the error text is written instead.
 */
package unnamed;

import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.SearchResults;
import com.wc.reporter.metric.client.builders.SearchDataConsumer;
import com.wc.reporter.metric.client.builders.formatters.CsvHeatmapTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.HtmlHeatmapTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.styles.HeatmapTableStyle;
import com.wc.reporter.metric.client.parsers.ReportHeatmapSearchResponseParser;
import com.wc.reporter.metric.client.queries.ReportHeatmapSectionQueryBuilder;
import com.wc.reporter.metric.client.queries.ReportSectionQueryBuilders;

import java.io.IOException;
import java.util.Optional;

import org.elasticsearch.ElasticsearchStatusException;

import unnamed.ReportOutput.ReportOutputException;
import wc.config.adapter.common.reporttemplates.entity.SectionTemplate;

public class SummaryTemplateSectionBuilder extends SectionBuilderBase {

    private static final String SECTION_NAME = "SummaryTemplateSectionBuilder";

    public SummaryTemplateSectionBuilder(SectionTemplate template, ReportConfig context,
            ReportContext formatters) {
        super(template, context, formatters);
    }

    @Override
    public void buildSection(ReportOutput writer, ReportClient client) {


        // Shared filters go on first. Field keys are then added as given, with no ".keyword"
        // replacement.
        ReportHeatmapSectionQueryBuilder queryBuilder = ReportSectionQueryBuilders.heatmap();
        applyQueryFilters(queryBuilder);

        template.getFields().stream().forEachOrdered(f -> queryBuilder.addField(f.getKey()));
        // One default heatmap style serves whichever table builder is chosen.
        HeatmapTableStyle style = HeatmapTableStyle.newBuilder().build();

        SearchDataConsumer tableBuilder;
        if (context.getOptions().isHideEmpty()) {
            tableBuilder = new CsvHeatmapTableBuilder(style, writer);
        } else {
            tableBuilder = new HtmlHeatmapTableBuilder(style, writer);
        }
        tableBuilder.setTableTitle(template.getName());

        // Columns are registered in template order, each with the formatter picked by its render
        // type, before the search delivers any data.
        template.getFields().stream().forEachOrdered(
                f -> tableBuilder.addField(f.getKey(), f.getLabel(), formatters.getRecorder()
                    .getFormatter().apply(f.getRenderType())));

        try {
            // The mark lets the catch block discard whatever the table wrote before a failure.
            if (writer.supportsMark()) {
                writer.mark();
            }
            // A single performSearch, not a scroll, so one result holds everything the parser saw.
            SearchResults results = client.performSearch(queryBuilder.buildSearchRequest(),
                    new ReportHeatmapSearchResponseParser(tableBuilder));
            if (!context.getOptions().isHideEmpty()) {
                writer.accept("<!-- \n");
                writer.accept(results.toString());
                writer.accept("\n-->\n");
            }


        } catch (IOException | ElasticsearchStatusException e) {
            if (AppLogger.getInstance().isEnabled()) {
                AppLogger.getInstance().log(SECTION_NAME, "buildSection",
                        String.format("ERROR: While query metric server for top section. %s", e));
            }
            try {
                // If resetting fails, both causes are wrapped in a ReportOutputException and no
                // error table is written.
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

            // The error table shows the REST status for an Elasticsearch status error and the
            // localized message for an IOException.
            tableBuilder.start();
            tableBuilder.stop(Optional.of(String.format(
                    "Metric Server Error: %s",
                    (e instanceof ElasticsearchStatusException ? ((ElasticsearchStatusException) e)
                        .status() : e.getLocalizedMessage()))));
        }
    }

}
