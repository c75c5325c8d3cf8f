/*
 * Writes one report for a job. write builds three inputs: report options from the job's request
 * and owner, report settings from the owner and the customer data store, and parameters for the
 * data source. It passes them to TemplateReportBuilder when the options carry a template, and to
 * ReportHtmlBuilder otherwise. Each write builds all three again from the job, and no other state
 * is kept between calls.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;

public class MetricReportWriter implements ReportWriter {

    private static final String LOGGER_CATEGORY = "rbMetricReport";

    /**
     * The job being reported: getResult gives its request and getOwner gives the owner's settings
     * and state.
     */
    private final ReportJob reportRequest;

    public MetricReportWriter(ReportJob reportRequest) {
        this.reportRequest = reportRequest;
    }

    /**
     * Describes the report period as JSON: the report id, a custom timeframe, and start and stop
     * dates ("MMM dd, yyyy") with hours ("HH") in the JVM's default time zone.
     */
    private JSONObject buildTimeframe() {
        JSONObject timeframe = new JSONObject();
        timeframe.put("reportId", reportRequest.getHeader().getId());
        timeframe.put("timeframe", "customtimeframe");

        SimpleDateFormat sdfDate = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH", Locale.ENGLISH);

        Long startDate = reportRequest.getResult().getStartTime();
        // The stop time is pushed two seconds later before formatting; for example, an end of
        // 10:59:59 becomes 11:00:01, so stophr is "11".
        Long stopDate = reportRequest.getResult().getEndTime() + 2 * 1000;

        timeframe.put("startdate", sdfDate.format(new Date(startDate)));
        timeframe.put("starthr", sdfTime.format(new Date(startDate)));
        timeframe.put("stopdate", sdfDate.format(new Date(stopDate)));
        timeframe.put("stophr", sdfTime.format(new Date(stopDate)));

        return timeframe;
    }

    /**
     * groupUid and groupType choose the grouping, and filter adds an optional hidden filter.
     */
    private ReportOptions buildRequest(String groupUid, String groupType, String filter) {
        final ReportRequest request = reportRequest.getResult();

        // The summary is empty when the log configuration is "all" in any letter case. A
        // customtimeframe frequency is named "Custom". Start and end times use the system default
        // zone. CSV output hides empty rows and only HTML includes the footer.
        ReportOptions.ReportOptionsBuilder builder = ReportOptions.builder()
                .setHeader(request.getReportType().getTitle())
                .setSummary("all".equalsIgnoreCase(request.getLogConfiguration()) ? Optional.empty() : Optional.of(request.getLogConfiguration()))
                .setSubtitle(cfsCfgMaster.xmgr.getAliasByUid(request.getLogConfiguration()))
                .setFooter(request.getRequestIdentity())
                .setAutoOpen(request.isInteractive())
                .setAnonymousIds(request.isAnonymousIds())
                .setReportName("customtimeframe".equals(request.getFrequency()) ? "Custom" : request.getFrequency())
                .setStartDate(Instant.ofEpochMilli(request.getStartTime())
                        .atZone(ZoneId.systemDefault()))
                .setEndDate(Instant.ofEpochMilli(request.getEndTime())
                        .atZone(ZoneId.systemDefault()))
                .setSectionTitle(request.getUrlStyle().getLabel())
                .setTemplate(reportRequest.getOwner().getReportTemplate())
                .setHideEmpty(ReportRequest.ReportFormat.CSV.equals(request.getFormat()))
                .setIncludeFooter(ReportRequest.ReportFormat.HTML.equals(request.getFormat()));

        // Only interactive requests get a watermark, which is the Base64 of the timeframe JSON
        // encoded as UTF-8.
        if (request.isInteractive()) {
            builder.setWatermark(Base64.getEncoder().encodeToString(buildTimeframe().toString().getBytes(StandardCharsets.UTF_8)));
        }

        // && binds tighter than ||, so totals appear for detail hits-visits reports, or for
        // detail-visits-only reports whose request is visits-only.
        if (request.getReportType().getOptions().isDetailHitsVisits()
                || request.getReportType().getOptions().isDetailVisitsOnly() && request.isVisitsOnly()) {
            builder.setShowTotals(Optional.of(true));
        }
        if (request.isDeniedOnly()) {
            builder.setShowSubtotals(Optional.of(true));
        }

        // The footer is set again here: to the owner's custom header when present, otherwise to
        // the same request identity set above.
        builder.setFooter(reportRequest.getOwner().getCustomHeader().orElse(request.getRequestIdentity()));

        // Categories left unselected become filters. Collecting into a set merges duplicate names and loses
        // their order.
        Collection<String> filters = reportRequest.getOwner().getCategoryFilterState().getCategories().stream()
                .filter(filterItem -> !filterItem.isSelected())
                .map(filterItem -> filterItem.getCategory().getName())
                .collect(Collectors.toSet());
        // Filters are added only when at least one category is unselected.
        if (!filters.isEmpty()) {
            builder.addFilters(filters);
        }
        // A null or empty filter adds no hidden filter.
        if (filter != null && !filter.isEmpty()) {
            builder.setHiddenFilters(Arrays.asList(filter));
        }

        // When groupType is the group-id marker, groupUid is parsed as a long (non-numeric text
        // throws) and that group's name becomes the single metric; otherwise groupType itself is
        // the only dimension.
        if (groupType.equals(ReportConstants.groupIdMarker())) {
            builder.setMetrics(Arrays.asList(reportRequest.getOwner().getLicenseState().getNameByUid(Long.parseLong(groupUid))));
        } else {
            builder.setDimensions(Arrays.asList(groupType));
        }

        // Sort fields are set only when URLs were selected.
        if (!request.getSelectedUrls().isEmpty()) {
            builder.setSortFields(request.getSelectedUrls());
        }

        return builder.build();
    }

    /**
     * Fills report settings from the owner and from customer data read through ServiceLocator.
     */
    private ReportSettings buildConfiguration() {
        final String methodname = "createProductConfiguration";

        ReportSettings report = new ReportSettings();

        // setTitle is called three times in this method, with the server label, the server name
        // and the company name; the company name call comes last.
        report.setTitle(reportRequest.getOwner().getServerLabel());
        report.setDescription(reportRequest.getResult().getServerAlias());

        report.setTitle(reportRequest.getOwner().getServerName());
        // Each flag is read from a customer data key, with false given as the fallback argument.
        report.setPaginated(ServiceLocator.getDataBooleanOr(reportRequest.getOwner().getCustomerKey(), ServiceLocator.DataScope.CUSTOMER_DATA, "GAI_USE_CASE_SENSITIVITY", false));
        report.setCompact(ServiceLocator.getDataBooleanOr(reportRequest.getOwner().getCustomerKey(), ServiceLocator.DataScope.CUSTOMER_DATA, "GAI_USE_DOMAIN_NAMES", false));

        // The current time is the fallback argument for the expiration date.
        long expire = ServiceLocator.getDataLongOr(reportRequest.getOwner().getCustomerKey(), ServiceLocator.DataScope.CUSTOMER_DATA, "EXPIRATION_DATE_KEYWORD", System.currentTimeMillis());

        report.setLicense(License2.builder()
                .setEvaluation(reportRequest.getOwner().isEvaluation())
                .setOffice365Enabled(reportRequest.getOwner().isLimited())

                .setExpirationDate(Instant.ofEpochMilli(expire).atZone(reportRequest.getOwner().getZoneId()))
                .setProductName(reportRequest.getOwner().getReportName())
                .setRegisteredCompany(ServiceLocator.getDataValue(reportRequest.getOwner().getCustomerKey(), ServiceLocator.DataScope.CUSTOMER_DATA, "LICENSED_TO_KEYWORD"))
                .setSerialNumber(reportRequest.getOwner().getCustomerKey().getSerialNumber())
                .setUserLimit(ServiceLocator.getDataInteger(reportRequest.getOwner().getCustomerKey(), ServiceLocator.DataScope.CUSTOMER_DATA, "LICENSED_USERS").intValue())
                .build());

        report.setLocale(Locale.getDefault());
        // The row limit never goes above 50000: an owner maximum of 80000 gives 50000, while 20000
        // stays 20000.
        report.setRowLimit(Math.min(50000, reportRequest.getOwner().getMaxUrlsWithHyperlinks()));

        report.setTitle(reportRequest.getOwner().getCompanyName());

        report.setFileName(cfsCfgMaster.productInfo.getProductName());

        report.setZone(reportRequest.getOwner().getZoneId());
        report.setIncludeHeader(true);

        Optional<MetricServerConfiguration> reportSettings = reportRequest.getOwner().getUserFilter();
        // The sort column, column count and output format are set only when the owner has a user
        // filter.
        if (reportSettings.isPresent()) {
            report.setSortColumn(reportSettings.get().getServer());
            report.setColumnCount(reportSettings.get().getPort());
            report.setOutputFormat(reportSettings.get().getIndex());
        }
        return report;
    }

    /**
     * Sets the data source, a layout function that builds an HttpQueryClient from each value it is
     * given, the classifier and the user filter.
     */
    private ReportParams buildOptions() {
        ReportParams options = new ReportParams();
        options.setSource(reportRequest.getOwner().getLicenseState());
        options.setLayout(u -> new HttpQueryClient(u));
        // The root group label names the report source.
        options.setName(GaiDirectory.getRootGroupLabel());
        options.setNotes(GaiDirectInterfaceWrapper.getRootName());
        options.setClassification(reportRequest.getOwner().getCategoryFilterState().getClassifier());
        options.setFilter(reportRequest.getOwner().getUserFilter());

        return options;
    }

    @Override
    public void write(ReportOutput output, String groupUid, String groupType, String filter) throws IOException {
        final String methodname = "createReport";

        // The message is built only when this log level is ready.
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOGGER_CATEGORY, methodname, "Creating \"" + reportRequest.getResult().getReportType().getDisplayName() + "\" Report for group \"" + groupUid + "\" / \"" + groupType + "\"");
        }

        ReportOptions request = buildRequest(groupUid, groupType, filter);
        ReportSettings config = buildConfiguration();
        ReportParams options = buildOptions();

        // A template in the options selects the template builder; without one the report is built
        // as HTML.
        if (request.getTemplate().isPresent()) {
            TemplateReportBuilder reportBuilder = new TemplateReportBuilder();
            reportBuilder.execute(output, request, config, options);
        } else {
            ReportHtmlBuilder reportBuilder = new ReportHtmlBuilder();
            reportBuilder.execute(output, request, config, options);
        }
    }

}
