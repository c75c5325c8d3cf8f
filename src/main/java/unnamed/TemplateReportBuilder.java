/*
 * Builds a report from a template. execute wraps the options, settings and parameters into a
 * ReportConfig and a ReportContext, and writes an error page if the template or the metric filter
 * is missing. Otherwise it writes the header and request-parameter section, then opens a
 * ReportClient to the filter's server. It then renders each template section through the builder
 * chosen by createSectionBuilder and writes the footer. The request and context fields are set at
 * the start of execute and are read by every private helper, so the helpers only work after
 * execute has assigned them.
 */
package unnamed;

import com.wc.reporter.metric.client.ReportClient;

import java.io.IOException;
import java.util.Locale;

import wc.config.adapter.common.reporttemplates.entity.FieldTemplate;
import wc.config.adapter.common.reporttemplates.entity.ReportTemplate;
import wc.config.adapter.common.reporttemplates.entity.SectionTemplate;
import wc.reporter.reports.components.ReportLabel;

/**
 * Custom report builder that uses templates for constructing the report.
 *
 *
 */
public class TemplateReportBuilder implements ReportExecutor {

    /**
     * Source tag passed to AppLogger when closing the client fails.
     */
    private static final String LOG_SOURCE = "TemplateReportBuilder";
    /**
     * Reassigned on each execute call; the helpers read whichever request and context the latest
     * call set.
     */
    private ReportConfig request;
    private ReportContext context;

    /**
     * Produces a report.
     *
     * @param output Receives the report content.
     * @param options The report options.
     * @param settings The runtime settings.
     * @param params The report parameters.
     */
    @Override
    public void execute(final ReportOutput output, final ReportOptions options, final ReportSettings settings, final ReportParams params) {
        request = ReportConfig.builder().setOptions(options).setReport(params).setSettings(settings).build();
        // The context is built before the checks below because writeErrorReport needs its recorder
        // for the header and footer.
        context = new ReportContext(request);
        // Each failed check writes a complete header, message and footer page, and returns before
        // any client is opened.
        if (!options.getTemplate().isPresent()) {
            writeErrorReport(output, "Missing report template.");
            return;
        }

        if (!request.getReport().getFilter().isPresent()) {
            writeErrorReport(output, "Missing metric server configuration.");
            return;
        }
        ReportTemplate reportTemplate = options.getTemplate().get();
        StringBuilder stringBuilder = new StringBuilder();
        // When isHideEmpty is false, the report gets the HTML header, and writeReportHeader also
        // appends the request-parameter section. When it is true, only that section is written,
        // without a header.
        if (!request.getOptions().isHideEmpty()) {
            writeReportHeader(output, ReportUtilities.resolveLocalizedLabel(
                            new ReportLabel(reportTemplate.getName()),
                            settings.getLocale())
            );
        } else {
            // The parameter section is built with a null client: it is a keyvalue section and runs
            // before the client exists.
            createSectionBuilder(buildRequestTemplate()).buildSection(output, null);
        }
        // Connects to the filter's server and port over "http". The timeout comes from the system
        // property wc.reporter.metric.timeout, defaulting to "300000", and non-numeric text throws
        // NumberFormatException.
        ReportClient client = ReportClient.builder()
                .addMasterMetric(
                        request.getReport().getFilter().get().getServer(),
                        request.getReport().getFilter().get().getPort(),
                        "http")
                .setTimeout(Integer.parseInt(System.getProperty("wc.reporter.metric.timeout", "300000")))
                .build();
        // Sections render in template order, and the finally block closes the client even when a
        // section throws.
        try {
            for (SectionTemplate template : reportTemplate.getSections()) {
                createSectionBuilder(template).buildSection(output, client);
            }
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // A close failure is only logged, not rethrown, so the footer below is still
                // written.
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(LOG_SOURCE, "createReport", String.format("ERROR: Closing metric server connection. " + e));
                }
            }
        }
        // Mirrors the header choice: the HTML footer is written only when isHideEmpty is false;
        // otherwise the contents of stringBuilder are written.
        if (request.getOptions().isHideEmpty()) {
            output.accept(stringBuilder.toString());
        } else {
            output.accept(context.getRecorder().createReportTemplateFooter());
        }

    }

    /**
     * Builds the fixed keyvalue section listing the request parameters. Each field pairs a key, a
     * display label and a render type, and rows follow the order of the add calls. Render types
     * such as "ReportNoFormatter", "ReportUsernameFormatter" and
     * "ReportLocalizedCategoryFormatter" equal the FORMATTER_NAME constants of NoFormatter,
     * UsernameFormatter and LocalizedCategoryFormatter.
     */
    private SectionTemplate buildRequestTemplate() {
        SectionTemplate sectionTemplate = new SectionTemplate();
        sectionTemplate.setType("keyvalue");
        sectionTemplate.setName("Report Request Parameters");
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("productConfig.companyName")
                .setLabel("Company Name")
                .setRenderType("ReportNoFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("requestInfo.creator")
                .setLabel("Created By")
                .setRenderType("ReportNoFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("productConfig.serverAlias")
                .setLabel("Server Alias Name")
                .setRenderType("ReportNoFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("productConfig.productVersion")
                .setLabel("Version")
                .setRenderType("ReportNoFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("productConfig.license.type")
                .setLabel("License")
                .setRenderType("ReportNoFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("currentDateTime")
                .setLabel("Current Date/Time")
                .setRenderType("ReportDateFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("requestInfo.dataConfigurationAlias")
                .setLabel("Data Configuration")
                .setRenderType("ReportNoFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("requestInfo.networkSegment")
                .setLabel("Network Segment")
                .setRenderType("ReportNoFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("requestInfo.hitsvisits")
                .setLabel("Hits-Visits")
                .setRenderType("ReportNoFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("requestInfo.selectedGroups")
                .setLabel("Group")
                .setRenderType("ReportGroupPathFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("requestInfo.selectedUsers")
                .setLabel("IDs")
                .setRenderType("ReportUsernameFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("requestInfo.selectedUrls")
                .setLabel("Web Sites")
                .setRenderType("ReportNoFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("requestInfo.selectedCategories")
                .setLabel("Categories")
                .setRenderType("ReportLocalizedCategoryFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("requestInfo.timeframe")
                .setLabel("Time Frame")
                .setRenderType("ReportNoFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("requestInfo.startTime")
                .setLabel("Report Start Date/Time")
                .setRenderType("ReportDateFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("requestInfo.stopTime")
                .setLabel("Report Stop Date/Time")
                .setRenderType("ReportDateFormatter")
                .build());
        sectionTemplate.getFields().add(FieldTemplate.newBuilder()
                .setKey("requestInfo.timeframeFilter")
                .setLabel("Time Frame Filter")
                .setRenderType("ReportNoFormatter")
                .build());
        return sectionTemplate;
    }

    /**
     * The license test comes first, so an "o365" datatype without isOffice365Enabled yields a
     * message section whatever the section type.
     */
    private SectionBuilder createSectionBuilder(final SectionTemplate template) {
        if ("o365".equalsIgnoreCase(template.getDatatype()) && !request.getSettings().getLicense().isOffice365Enabled()) {
            return new MessageSectionBuilder(String.format("Office365 module not licensed. Please contact sales https://www.vendor.example/company/contactinfo.html"),
                    template, request, context);
        }
        // Type matching ignores case. "heatmap" maps to SummaryTemplateSectionBuilder, and any
        // unlisted type, including a misspelled one, falls back to TopTemplateSectionBuilder.
        switch (template.getType().toLowerCase(Locale.ENGLISH)) {
            case "audit":
                return new AuditTemplateSectionBuilder(template, request, context);
            case "keyvalue":
                return new KeyValueTemplateSectionBuilder(template, request, context);
            case "heatmap":
                return new SummaryTemplateSectionBuilder(template, request, context);
            default:
                return new TopTemplateSectionBuilder(template, request, context);
        }
    }

    /**
     * Produces three newline-terminated lines of the form Label(value): the license serial number,
     * the registered company, and the options' footer text labelled Creator.
     */
    private String serverInfoText() {
        StringBuilder sb = new StringBuilder();
        sb.append("Serial Number(").append(request.getSettings().getLicense().getSerialNumber()).append(")\n");
        sb.append("RegisteredCompany(").append(request.getSettings().getLicense().getRegisteredCompany()).append(")\n");
        sb.append("Creator(").append(request.getOptions().getFooter()).append(")\n");
        return sb.toString();
    }

    /**
     * Writes the HTML header with the license product name, the given title, the server info text,
     * the report classification and the includeFooter flag. It then writes the request-parameter
     * section with a null client.
     */
    private void writeReportHeader(ReportOutput output, final String reportTitle) {
        output.accept(context.getRecorder()
                .createReportTemplateHeader(request.getSettings().getLicense().getProductName(),
                        reportTitle,
                        serverInfoText(),
                        request.getReport().getClassification(),
                        request.getOptions().isIncludeFooter()));
        createSectionBuilder(buildRequestTemplate()).buildSection(output, null);
    }

    /**
     * Writes a standalone page: a header with an empty title and a false footer flag, the message
     * in a span, then the footer, so the page is complete after an early return.
     */
    private void writeErrorReport(ReportOutput output, final String errorMessage) {
        output.accept(context.getRecorder()
                .createReportTemplateHeader(request.getSettings().getLicense().getProductName(),
                        "",
                        serverInfoText(),
                        request.getReport().getClassification(),
                        false));
        output.accept(String.format("<span>%s</span>", errorMessage));
        output.accept(context.getRecorder().createReportTemplateFooter());
    }
}
