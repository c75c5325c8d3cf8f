/*
 * Holds the state shared by every section renderer during one render: a single configured
 * formatter, a sequence counter for section ids, the report parameter map, the creation time, the
 * report and the trend period. The constructor configures the formatter, builds the parameters and
 * then computes the trend period. That last step may add trend start and stop entries to the same
 * parameter map, so renderers that read the map afterwards see them.
 */
package unnamed;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import wc.reporter.reports.Report;
import wc.reporter.reports.components.ReportSummarySection;

/**
 * Context of the execution of one render process
 */
public class ReportRenderContext {
    private final HtmlHelper2 formatter = new HtmlHelper2();
    /**
     * The counter starts at zero, so the first nextSequence call returns 1; incrementAndGet keeps
     * ids distinct even across threads.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(0);
    private final Map<String, String> reportParams;
    private final Instant createdAt = Instant.now();
    private final Report report;
    private ZonedDateTime trendStart;
    private ZonedDateTime trendEnd;

    public ReportRenderContext(Report report, ReportConfig reportConfig) {
        this.formatter.configure(reportConfig.getOptions(),
                                 reportConfig.getReport().getSource(),
                                 reportConfig.getSettings().getLocale(),
                                 reportConfig.getSettings().getLicense());
        this.reportParams = ReportUtilities.buildReportVariables(reportConfig);
        this.report = report;
        // This call must come after reportParams and report are assigned, because
        // computeTrendPeriod reads the report and writes into the parameter map.
        computeTrendPeriod(reportConfig.getOptions());
    }

    /**
     * Trend period precedes the report period: shifted back by one day, by one week, or by the report duration.
     */
    private void computeTrendPeriod(ReportOptions options) {
        Duration duration = Duration.between(options.getStartDate(), options.getEndDate());
        // Worked example: a report of one day or less shifts back one day. A three-day report
        // shifts back seven days. A thirty-day report shifts back thirty days, so its trend period
        // ends exactly where the report period starts.
        if( duration.compareTo(Duration.ofDays(1)) <= 0) {
            trendStart = options.getStartDate().minusDays(1);
            trendEnd = options.getEndDate().minusDays(1);
        } else if( duration.compareTo(Duration.ofDays(7)) <= 0) {
            trendStart = options.getStartDate().minusDays(7);
            trendEnd = options.getEndDate().minusDays(7);
        } else{
            trendStart = options.getStartDate().minus(duration);
            trendEnd = options.getEndDate().minus(duration);
        }
        // The trend bounds are published as parameters when there is no report, or when any
        // summary section sets a trend filter key. This requires the parameter map to be mutable.
        if( report == null || report.sectionsGet().stream()
                .filter(s -> s instanceof ReportSummarySection)
                .anyMatch(s -> ((ReportSummarySection)s).trendFilterKeyGet() != null)) {
            reportParams.put("trend.timeperiod.start", ReportDateFormatter.formatDateTime(trendStart.toLocalDateTime()));
            reportParams.put("trend.timeperiod.stop", ReportDateFormatter.formatDateTime(trendEnd.toLocalDateTime()));
        }
    }

    public HtmlHelper2 getFormatter() {
        return formatter;
    }

    public int nextSequence() {
        return requestCounter.incrementAndGet();
    }

    public Map<String, String> getReportParams() {
        return reportParams;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Report getReport() {
        return report;
    }

    public ZonedDateTime getTrendStart() {
        return trendStart;
    }

    public ZonedDateTime getTrendEnd() {
        return trendEnd;
    }
}
