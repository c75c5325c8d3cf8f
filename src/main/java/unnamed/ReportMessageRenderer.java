/*
 * Renders a section's static message with the report parameters substituted, then wraps it in the
 * localized "customerText" template. That template is filled positionally, first with the section
 * title (or an empty string) and then with the filled message body. A null or empty message, or
 * one that fills to nothing, yields an empty string, so no section is emitted.
 */
package unnamed;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import wc.reporter.reports.components.ReportLabel;
import wc.reporter.reports.components.ReportMessageSection;

/**
 * Class implements a section builder that shows static text specified in the report section. Values are replaced using the report parameters.
 */
public class ReportMessageRenderer implements SectionRenderer {

    private final ReportMessageSection section;
    private final Map<String, String> values;
    private final Locale locale;
    /**
     * The wrapper template is looked up through this label in the current locale; its placeholders
     * take the title first and the body second.
     */
    private final ReportLabel customerTextLabel = new ReportLabel("", "customerText", "rb");

    public ReportMessageRenderer(ReportMessageSection section, ReportConfig config, ReportRenderContext renderContext) {
        this.section = section;
        this.values = renderContext.getReportParams();
        this.locale = config.getSettings().getLocale();
    }

    @Override
    public String render(JSONObject results) {
        final ReportLabel titleLabel = section.titleGet();
        final String message = section.messageGet();
        if( message != null && ! message.isEmpty()) {
            final String messageBody = QueryTemplates.fillTemplate(message, values);
            // When the substitution leaves nothing, the result is an empty string rather than the
            // wrapper around an empty body.
            if( messageBody.isEmpty()) {
                return "";
            } else {
                return QueryTemplates.fillTemplate(
                        ReportUtilities.resolveLocalizedLabel(customerTextLabel, locale),
                        Arrays.asList(
                                titleLabel != null ? ReportUtilities.resolveLocalizedLabel(titleLabel, locale) : "",
                                messageBody));
            }
        } else {
            return "";
        }
    }
}
