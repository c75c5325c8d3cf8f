/*
 * Builds report metric log events from a finished report job. setReportDetails takes the id and
 * status from the job result and the request, resolves a readable report type, data configuration
 * alias and group paths through service lookups, and composes a success or error message. build
 * then copies everything into a ReportMetricLogEvent of type "report" carrying a nested
 * ReportEvent. Without setReportDetails, build leaves the timestamp, subtype and report fields
 * null; setReportDetails also overwrites key and logon, so set those afterwards to change them.
 */
package wc.config.adapter.common.event;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Optional;

import unnamed.ServiceLocator;
import unnamed.DeviceAddress;
import unnamed.GaiDirectInterfaceWrapper;
import unnamed.ReportJobResults;
import unnamed.ReportRequest;
import unnamed.ReportType;

import wc.cf.server.cfsCfgMaster;
import wc.config.adapter.common.reporttemplates.entity.ReportTemplate;

public class ReportMetricLogEvents {
    private String id;
    private ZonedDateTime datetime;
    private String logon;
    private String subtype;
    private String srcip;
    private String key;
    private String data;
    private String requestConfig;
    private String reportType;
    private String reportDataConfiguration;
    private ZonedDateTime reportStart;
    private ZonedDateTime reportStop;
    private ArrayList<String> reportGroups;
    private ArrayList<String> reportUsers;
    private ArrayList<String> reportCategories;
    private String reportStatus;

    private ReportMetricLogEvents() {
    }

    public static ReportMetricLogEvents newEvent() {
        return new ReportMetricLogEvents();
    }

    public ReportMetricLogEvents setKey(String key) {
        this.key = key;
        return this;
    }

    public ReportMetricLogEvents setSrcip(String srcip) {
        this.srcip = srcip;
        return this;
    }

    public ReportMetricLogEvents setLogon(String logon) {
        this.logon = logon;
        return this;
    }

    /**
     * Interprets the value as epoch milliseconds in the system default zone; for example, 0
     * becomes the 1970-01-01 epoch instant shown in the local zone.
     */
    private ZonedDateTime convertMilli(long milli) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(milli), ZoneId.systemDefault());
    }



    public ReportMetricLogEvents setReportDetails(String id, ReportJobResults result, ReportRequest reportRequestBase, String requestConfig) {
        this.subtype = "run report";
        this.id = id;
        this.requestConfig = requestConfig;

        // The request's timezone value becomes the key, and the same key is used further down as a
        // device serial to pick the account service for group paths.
        this.key = reportRequestBase.getTimezone();
        this.datetime = convertMilli(result.getRecordCount() != -1 ? result.getRecordCount() : reportRequestBase.getGeneratedTime());
        this.logon = reportRequestBase.getRequestIdentity();
        // Only template reports that carry a template id are looked up by name among the
        // requesting account's templates; a missing template gives a fixed placeholder name, and
        // every other case uses the report type's English name.
        if (reportRequestBase.getReportType() == ReportType.REPORT_TEMPLATE && reportRequestBase.getTemplateId().isPresent()) {
            final var site = ServiceLocator.getReportTemplatesByAccount(reportRequestBase.getRequestIdentity());
            final Optional<ReportTemplate> template = site.findById(reportRequestBase.getTemplateId().get());
            if (template.isPresent()) {
                this.reportType = template.get().getName();
            } else {
                this.reportType = "Report Template Not Found!";
            }
        } else {
            this.reportType = reportRequestBase.getReportType().getEnglishName();
        }
        this.reportStart = convertMilli(reportRequestBase.getStartTime());
        this.reportStop = convertMilli(reportRequestBase.getEndTime());
        // A null log configuration leaves the data configuration null; "all" in any letter case is
        // kept as given, and any other value is treated as a uid and replaced by its alias.
        if (null != reportRequestBase.getLogConfiguration()) {
            if (!"all".equalsIgnoreCase(reportRequestBase.getLogConfiguration())) {
                this.reportDataConfiguration = cfsCfgMaster.xmgr.getAliasByUid(reportRequestBase.getLogConfiguration());
            } else {
                this.reportDataConfiguration = reportRequestBase.getLogConfiguration();
            }
        }
        this.reportGroups = new ArrayList<>();
        // Each group id is parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException; forEachOrdered keeps the resolved uid paths in the request's
        // group order.
        final var path = new GaiDirectInterfaceWrapper(ServiceLocator.getAccountService(DeviceAddress.ofSerial(this.key)));
        reportRequestBase.getGroups().stream().map(g -> path.getUidPath(Long.valueOf(g))).forEachOrdered(this.reportGroups::add);
        this.reportUsers = new ArrayList<>();
        this.reportUsers.addAll(reportRequestBase.getIds());
        this.reportCategories = new ArrayList<>();
        this.reportCategories.addAll(reportRequestBase.getSelectedCategories());
        // The status is kept as the lower-cased enum constant name.
        this.reportStatus = result.getStatus().name().toLowerCase();
        // For example, type X with groups [a] and users [u] gives "Ran X on groups [a] and/or
        // users [u]"; a failure gives the "ERROR:" form with the status appended.
        if (result.getStatus().isSuccess()) {
            this.data = String.format("Ran %s on groups %s and/or users %s", this.reportType, this.reportGroups, this.reportUsers);
        } else {
            this.data = String.format("ERROR: Unable to run report %s on groups %s and/or users %s. %s", this.reportType, this.reportGroups, this.reportUsers, result.getStatus());
        }

        return this;
    }

    /**
     * Called after setReportDetails, this replaces the composed success or error message.
     */
    public ReportMetricLogEvents setData(String data) {
        this.data = data;
        return this;
    }

    /**
     * The id set by setReportDetails becomes the index document id when the event is archived.
     */
    public MetricLogEvent build() {
        ReportMetricLogEvent metricLogEvent = new ReportMetricLogEvent();
        metricLogEvent.setId(this.id);
        metricLogEvent.setTimestamp(this.datetime);
        metricLogEvent.setKey(this.key);
        metricLogEvent.setSrcip(this.srcip);
        metricLogEvent.setLogon(this.logon);
        metricLogEvent.setType("report");
        metricLogEvent.setSubtype(this.subtype);
        metricLogEvent.setData(this.data);
        // The lists are handed over by reference, so the builder and the built event share them;
        // changing them after build alters the event.
        metricLogEvent.setReport(ReportEvent.builder()
                .type(this.reportType).dataConfiguration(this.reportDataConfiguration).start(this.reportStart).stop(this.reportStop)
                .categories(this.reportCategories).groups(this.reportGroups).users(this.reportUsers).status(this.reportStatus).request(this.requestConfig)
                .build());
        return metricLogEvent;
    }
}
