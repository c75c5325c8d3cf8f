/*
 * Holds the state of one report run. The constructor creates the HTML recorder and initializes it
 * from the request's options, source, locale and license, then records the creation instant. It
 * also builds the parameter map through ReportUtilities and derives a comparison period. Getters
 * expose these values, and nextId hands out increasing numbers from a counter owned by this
 * context.
 */
package unnamed;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Report specific settings per report request.
 *
 *
 */
public class ReportContext {

    private final HtmlHelper recorder;
    /**
     * Starts at 0, and nextId increments before returning, so the first id is 1.
     */
    private final AtomicInteger requestCounter;
    private final Map<String, String> parameters;
    private final Instant createdAt;
    private ZonedDateTime periodStart;
    private ZonedDateTime periodEnd;

    /**
     * Creates the context information for the report request.
     *
     * @param request the report request.
     */
    public ReportContext(final ReportConfig request) {
        recorder = new HtmlHelper();
        requestCounter = new AtomicInteger(0);
        createdAt = Instant.now();
        recorder.init(request.getOptions(), request.getReport().getSource(),
                request.getSettings().getLocale(), request.getSettings().getLicense());
        parameters = ReportUtilities.buildReportVariables(request);
        computePeriod(request.getOptions());
    }

    /**
     * Computes the earlier period to compare against. A range of up to one day shifts back one
     * day, and a range of up to seven days shifts back a week. Longer ranges shift back by their
     * own length, so a 30-day range is compared with the 30 days before it.
     */
    private void computePeriod(final ReportOptions reportOptions) {
        Duration realPeriod = Duration.between(reportOptions.getStartDate(), reportOptions.getEndDate());
        // compareTo <= 0 includes exactly one day. An end before the start gives a negative
        // duration, which also falls into this branch.
        if (realPeriod.compareTo(Duration.ofDays(1)) <= 0) {
            periodStart = reportOptions.getStartDate().minusDays(1);
            periodEnd = reportOptions.getEndDate().minusDays(1);
        } else if (realPeriod.compareTo(Duration.ofDays(7)) <= 0) {
            periodStart = reportOptions.getStartDate().minusDays(7);
            periodEnd = reportOptions.getEndDate().minusDays(7);
        } else {
            periodStart = reportOptions.getStartDate().minus(realPeriod);
            periodEnd = reportOptions.getEndDate().minus(realPeriod);
        }
    }

    /**
     * Provides the html recorder used for rendering the report.
     *
     * @return the html recorder
     */
    public HtmlHelper getRecorder() {
        return recorder;
    }

    /**
     * Provides an identification number for the request.
     *
     * @return the request identification number.
     */
    public int nextId() {
        return requestCounter.incrementAndGet();
    }

    /**
     * Provides the parameters of the report request.
     *
     * @return the parameters of the report request.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Provides the time the report request was initiated.
     *
     * @return the time the report request was initiated.
     */
    public Instant getCreatedAt() {
        return createdAt;
    }

    /**
     * Provides a period start for a report return statistics for timebound ranges.
     *
     * @return period start.
     */
    public ZonedDateTime getPeriodStart() {
        return periodStart;
    }

    /**
     * Provides a period end for a report return statistics for timebound ranges.
     *
     * @return period end.
     */
    public ZonedDateTime getPeriodEnd() {
        return periodEnd;
    }

}
