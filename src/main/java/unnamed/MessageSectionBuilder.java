/*
 * Writes a section with no data rows: a titled table whose closing text is a fixed message given
 * at construction. The table kind follows the same options as the data sections. It is CSV under
 * hide-empty, and otherwise an HTML table that is pageable when the footer option is on.
 */
package unnamed;

import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.builders.SearchDataConsumer;
import com.wc.reporter.metric.client.builders.formatters.CsvTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.HtmlPageableTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.HtmlTableBuilder;
import com.wc.reporter.metric.client.builders.formatters.htmltable.styles.DataTableStyle;

import java.util.Optional;

import wc.config.adapter.common.reporttemplates.entity.SectionTemplate;

/**
 * Produces a static message in place of data.
 */
public class MessageSectionBuilder extends SectionBuilderBase {

    private final String message;

    public MessageSectionBuilder(String message, SectionTemplate template, ReportConfig context,
            ReportContext formatters) {
        super(template, context, formatters);
        this.message = message;
    }

    @Override
    public void buildSection(ReportOutput writer, ReportClient client) {

        SearchDataConsumer tableBuilder;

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
            tableBuilder = htmlBuilder;
        }
        tableBuilder.setTableTitle(template.getName());
        tableBuilder.start();
        tableBuilder.stop(Optional.ofNullable(message));
    }

}
