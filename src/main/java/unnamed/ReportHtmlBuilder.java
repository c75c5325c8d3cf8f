/*
 * Builds a whole report as text and hands it to the output. execute sets up the shared context and
 * render state, looks up the report and writes a header, either the HTML page header or a plain
 * title. It then queries the search server once and renders every section against that one
 * response in declared order. Finally it fills in a highlight summary parameter and a footer, then
 * resolves all placeholders in the finished text. context and renderState are reset on each
 * execute call and read by the private helpers, so those only work once execute has set them.
 */
package unnamed;

import java.util.Arrays;
import java.util.Optional;

import com.google.common.html.HtmlEscapers;

import org.json.JSONException;
import org.json.JSONObject;

import wc.reporter.reports.Report;
import wc.reporter.reports.components.DynamicSummarySection;
import wc.reporter.reports.components.ReportAppendixSection;
import wc.reporter.reports.components.ReportHighlightSection;
import wc.reporter.reports.components.ReportKeyValueSection;
import wc.reporter.reports.components.ReportLabel;
import wc.reporter.reports.components.ReportMessageSection;
import wc.reporter.reports.components.ReportQueryConfig;
import wc.reporter.reports.components.ReportSection;
import wc.reporter.reports.components.ReportSummarySection;

/**
 * Report content builder
 */
public class ReportHtmlBuilder implements ReportExecutor {
  private static final String LOG_TAG = "LegacyReportBuilder";

  private ReportConfig context;
  private ReportRenderContext renderState;

  /**
   * Runs the report's query through the layout created from the report filter and parses the reply
   * as JSON. A query or JSON failure is logged and yields an empty object, so the sections still
   * render, against no data.
   */
  private JSONObject queryServer(ReportQueryConfig query) {
    String methodName = "queryServer";
    try {
      // search the index for the records that match the query
      ReportSearchQuery esQuery = ReportUtilities.buildSearchRequest(query,
                                                                     context.getOptions(),
                                                                     context.getReport());
      if (AppLogger.getInstance().isDebugEnabled()) {
        AppLogger.getInstance().debug(LOG_TAG, methodName, String.format("Report Query:%s", esQuery.getBody()));
      }
      return new JSONObject(context.getReport()
                                       .getLayout()
                                       .create(context.getReport()
                                                 .getFilter())
                                       .execute(esQuery)
      );

    } catch (QueryException | JSONException e) {
      if (AppLogger.getInstance().isErrorEnabled()) {
        AppLogger.getInstance().error(LOG_TAG, methodName, String.format("ERROR: Unable to query es server. %s\nCaused By %s", e, e.getCause()));
      }
    }
    return new JSONObject();
  }

  /**
   * Returns its argument unchanged.
   */
  private String identity(String value) {return value;}


  @Override
  public void execute(final ReportOutput output,
                      final ReportOptions options,
                      final ReportSettings settings,
                      final ReportParams optionalParams) {

    context = ReportConfig.builder()
                          .setOptions(options)
                          .setReport(optionalParams)
                          .setSettings(settings)
                          .build();


    // The lookup is keyed by the options' header, with reloading requested.
    Optional<Report> reportRecord = ReportRepository.getInstance()
                                                    .findReportOptionallyReloading(options.getHeader(), true);

    // Without a report definition the output gets a single message line and nothing else is
    // rendered.
    if (!reportRecord.isPresent()) {
      output.accept(identity("Missing report configuration for " + options.getHeader()));
      return;
    }
    Report report = reportRecord.get();
    // renderState is built from the found report, so sectionBuilderFor and renderSection can only
    // be used after this point.
    renderState = new ReportRenderContext(report, context);

    StringBuilder reportContent = new StringBuilder();

    // A plain text (CSV) report holds its title line and its sections, without the page's header
    // and footer, so one whose sections have no rows still holds its title.
    // The header carries the audit scripts only when at least one section has type "Report Audit
    // Section".
    String title = ReportUtilities.resolveLocalizedLabel(report.titleGet(), settings.getLocale());
    if (!options.isHideEmpty()) {
      reportContent.append(renderSection(title,
                                         report.sectionsGet()
                                               .stream()
                                               .anyMatch(section -> "Report Audit Section".equals(section.typeGet()))));
    } else {
      reportContent.append(title).append("\n\n");
    }

    // The watermark goes into a hidden input, HTML-escaped so quotes or angle brackets in it
    // cannot end the attribute; the plain text form gets no such input.
    if (options.getWatermark() != null && !options.isHideEmpty()) {
      reportContent.append(" <input type=\"hidden\" id=\"rptBase\" value=\"").append(HtmlEscapers.htmlEscaper().escape(options.getWatermark())).append("\" />");
    }

    // search the index for the records that match the query
    JSONObject esReponse = queryServer(report.queryGet());

    // each section
    StringBuilder sectionContent = new StringBuilder();
    // Every section renders against the same response, so a failed query leaves each one with an
    // empty result rather than stopping the report.
    report.sectionsGet().stream()
          .map(this::sectionBuilderFor)
          .forEachOrdered((builder) -> sectionContent.append(builder.render(esReponse)));

    reportContent.append(sectionContent);

    // Only the first highlight section found is used, and it must have type "Report Highlights
    // Section" so that sectionBuilderFor returns a SummarySectionRenderer for the cast. Its
    // summary is stored as the "section.summary" report parameter before the placeholder pass
    // below. That placeholder can therefore appear anywhere in the text, even in sections rendered
    // earlier.
    report.sectionsGet().stream()
          .filter((section) -> section instanceof ReportHighlightSection)
          .findAny()
          .ifPresent(section -> renderState.getReportParams().put("section.summary",((SummarySectionRenderer)sectionBuilderFor(section)).renderSummary(esReponse)));

    if (!options.isHideEmpty()) {
      reportContent.append(renderState.getFormatter()
                                      .buildSummaryFooter());
    }


    // The placeholder pass covers header, sections and footer together, using the report
    // parameters gathered while rendering.
    output.accept(QueryTemplates.replacePlaceholders(reportContent.toString(), renderState.getReportParams()));
  }

  /**
   * Picks the renderer by the section's type string, and the casts require the section object to
   * be the class that matches its type. An unknown type renders as the text "Undefined section
   * <type>" instead of failing.
   */
  private SectionRenderer sectionBuilderFor(ReportSection section) {
    switch (section.typeGet()) {
      case "Report KeyValue Section":
        return new ReportKeyValueRenderer((ReportKeyValueSection) section, context, renderState);
      case "Report Summary Section":
        return new ReportSummaryRenderer((ReportSummarySection) section, context, renderState);
      case "Dynamic Summary Section":
        return new DynamicSummarySectionBuilder((DynamicSummarySection) section, context, renderState);
      case "Report Highlights Section":
        return new SummarySectionRenderer((ReportKeyValueSection) section, context, renderState);
      case "Report Audit Section":
        return new AuditSectionBuilder(section, context, renderState);
      case "Report Message Section":
        return new ReportMessageRenderer((ReportMessageSection) section, context, renderState);
      case "Report Appendix Section":
        return new AppendixSectionRenderer((ReportAppendixSection) section, context, renderState);


      default:
        return (json) -> {
          return "Undefined section " + section.typeGet();
        };
    }
  }

  /**
   * Builds three lines of the form "Name(value)", e.g. "Creator(<footer>)", which are passed to
   * the page header as metadata.
   */
  private String metadataText() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("Serial Number(")
                 .append(context.getSettings().getLicense().getSerialNumber())
                 .append(")\n");

    stringBuilder.append("RegisteredCompany(")
                 .append(context.getSettings().getLicense().getRegisteredCompany())
                 .append(")\n");

    stringBuilder.append("Creator(")
                 .append(context.getOptions().getFooter())
                 .append(")\n");

    return stringBuilder.toString();
  }


  /**
   * Builds the page header, with the title taken from the localized "report.display" pattern, by
   * default "{0} {1}", filled with the report title and the formatter's global label. With that
   * default, "Traffic" and "Weekly" give "Traffic Weekly". The audit script resource is passed
   * only when includeAuditScripts is true.
   */
  private String renderSection(String reportTitle,
                               boolean includeAuditScripts) {
    StringBuilder builder = new StringBuilder();
    String titleResource = ReportUtilities.resolveLocalizedLabel(new ReportLabel("{0} {1}",
                                                                                 "report.display",
                                                                                 "propsReportTypes"),
                                                                 context.getSettings()
                                                                        .getLocale());
    String title = QueryTemplates.formatMessage(titleResource, Arrays.asList(reportTitle,
                                                                         renderState.getFormatter()
                                                                                    .getGlobalReportLabel()));

    builder.append(renderState.getFormatter()
                              .buildHeader(context.getSettings()
                                        .getLicense()
                                        .getProductName(),
                                 title,
                                 metadataText(),
                                 context.getReport()
                                        .getClassification(),
                                 // add audit scripts if this report has audit records
                                 includeAuditScripts ? Optional.of(ReportUtilities.resolveLabel(
                                     new ReportLabel("",
                                                     "audit.js",
                                                     "rbAudit")))
                                                     : Optional.empty()));


    // quick guide
    if (context.getSettings()
               .isIncludeHeader()) {
      // The quick guide is appended only when the settings ask for the header to be included.
      builder.append(HtmlReportUtil.getReportingQuickGuide());
    }

    return builder.toString();
  }
}
