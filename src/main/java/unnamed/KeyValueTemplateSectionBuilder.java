/*
 * Writes a two-column table of labelled values taken from the report's parameter map, one row per
 * template field with a non-empty value. Plain text output is used when hide-empty is set, and an
 * HTML detail table with a title and two headers otherwise. If writing fails with an IOException,
 * the output is reset and a fresh table with a single ERROR row holding the exception is written
 * in its place.
 */
package unnamed;

import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.builders.formatters.htmltable.styles.DetailTableStyle;

import java.io.IOException;
import java.util.Map;

import unnamed.ReportOutput.ReportOutputException;
import wc.config.adapter.common.reporttemplates.entity.SectionTemplate;

public class KeyValueTemplateSectionBuilder extends SectionBuilderBase {

    private static final String SECTION_NAME = "KeyValueTemplateSectionBuilder";

    public KeyValueTemplateSectionBuilder(SectionTemplate template, ReportConfig context,
            ReportContext formatters) {
        super(template, context, formatters);
    }

    @Override
    public void buildSection(ReportOutput writer, ReportClient client) {


        KeyValueTableBuilder builder;
        if (context.getOptions().isHideEmpty()) {
            builder = new ReportTextWriter(writer);
        } else {
            // The setters return the builder, so the title and both headers chain onto the new
            // HTML table. The text writer gets none of them.
            builder = new HtmlTableBuilder2(new DetailTableStyle(), writer)
                .setTitle(template.getName())
                .setFirstHeader("Description")
                .setSecondHeader("Information");
        }
        try {
            if (writer.supportsMark()) {
                writer.mark();
            }
            builder.start();
            // Fields match parameters by key. getOrDefault treats a missing key as empty, so a
            // field with no parameter, or with an empty value, produces no row.
            Map<String, String> text = formatters.getParameters();
            template
                .getFields()
                .stream()
                .filter(f -> !text.getOrDefault(f.getKey(), "").isEmpty())
                .forEachOrdered(
                        f -> builder.addRow(
                                f.getLabel(),
                                formatters.getRecorder().getFormatter().apply(f.getRenderType())
                                    .apply(text.get(f.getKey()))));
            builder.finish();
        } catch (IOException e) {
            // Reset the output and write a new table with a single row for the error.
            if (AppLogger.getInstance().isEnabled()) {
                AppLogger.getInstance().log(SECTION_NAME, "buildSection",
                        String.format("ERROR: While building key value table. %s", e));
            }
            try {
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
            // The error table starts over from scratch on the reset output, so its row is the only
            // content left for this section.
            builder.start();
            builder.addRow("ERROR", e.toString());
            builder.finish();
        }
    }

}
