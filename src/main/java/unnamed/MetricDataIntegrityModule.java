/*
 * Daily check that asks a metric server for the earliest and latest data dates under an index
 * pattern and judges them against MonitorSettings. The server comes from
 * ServiceLocator.createMetricReporter; with no configuration the check returns null. A failed
 * lookup or missing data yields an ERROR record at once. Otherwise an inactivity check on the
 * latest date and a retention check on the earliest date are combined, and any failure makes the
 * record ERROR. Messages of failed checks also go into the DataIntegrityAlertEvent attached to the
 * record.
 */
package unnamed;

import com.wc.reporter.metric.client.MetricClient;
import com.wc.reporter.metric.client.models.MetricDateStats;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import wc.config.data.health.HealthRecord;

public class MetricDataIntegrityModule implements HealthMonitor {

    // Name of this class for use in logging.
    private static final String loggerName = "MetricDataIntegrityMonitorModule";

    public static final String moduleName = "Metric Data Integrity";

    /**
     * Compared by identity with DeviceAddress.fourSerial to choose the serial passed to the
     * locator.
     */
    private final DeviceAddress customer;
    /**
     * Read on every call, so changed thresholds or zone apply from the next check.
     */
    private final MonitorSettings settings;

    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm:ss a");

    public MetricDataIntegrityModule(DeviceAddress customer, MonitorSettings settings) {
        this.customer = customer;
        this.settings = settings;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public Duration getCheckFrequency() {
        return Duration.ofDays(1);
    }

    @Override
    public HealthRecord checkStatus() {
        final String methodName = "checkStatus";

        // Taken once in the configured zone and shared by both checks, so they measure from the
        // same instant.
        final ZonedDateTime now = ZonedDateTime.now(settings.getZone());
        final Duration requiredDuration = settings.getRequiredRetention();

        final DataIntegrityAlertEvent eventResult = new DataIntegrityAlertEvent();

        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().error(
                    loggerName,
                    methodName,
                    String.format("Required Metric Data period set to %s days",
                            requiredDuration.toDays()));
        }

        // For the DeviceAddress.fourSerial instance an empty serial string is passed; any other
        // customer passes its own serial number.
        Optional<MetricServerConfiguration> config = ServiceLocator.createMetricReporter(DeviceAddress.fourSerial == customer ? "" : customer.getSerialNumber());
        if (!config.isPresent()) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(
                        loggerName,
                        methodName,
                        String.format("No metric server configuration to check metric data with serial number %s.",
                                customer.getSerialNumber()));
            }

            // Returns null instead of a record. HealthManager.checkAll then reuses the cached
            // record for this module.
            return null;
        }

        // Every slash is removed. For example, /metrics/ becomes metrics.
        String matchPattern = config.get().getIndex().replaceAll("/", "");

        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(
                    loggerName,
                    methodName,
                    String.format("Checking indices for matching pattern %s for customer %s",
                            matchPattern,
                            customer.getSerialNumber()));
        }

        MetricDateStats stats;
        // try-with-resources closes the client. The catch takes any Throwable, including failures
        // while building or closing the client, and turns it into an ERROR record.
        try ( MetricClient client = MetricClient.newBuilder()
                .addMasterMetric(
                        config.get().getServer(),
                        config.get().getPort(),
                        "http")
                .setTimeout(600000)
                .build()) {

            stats = client.getMinMaxDate(matchPattern, settings.getZone());

        } catch (Throwable ex) {

            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(
                        loggerName,
                        methodName,
                        String.format("ERROR: Unable to get min/max date for %s. %s",
                                config.get(),
                                ex));

            }

            ErrorReporter.getInstance().report(
                    loggerName,
                    ErrorReporter.LogLevel2.ERROR,
                    String.format("ERROR: Unable to get min/max date for %s. %s",
                            config.get(),
                            ex));

            final String errorMessage;
            // A message containing " refused" is reported as the server not responding. Any other
            // failure includes the exception text.
            if (ex.toString().contains(" refused")) {
                errorMessage = String.format("Metric server %s not responding.",
                        config.get().getServer());

            } else {
                errorMessage = String.format("Unable to lookup metric date information.\n%s", ex);
            }

            eventResult.addMessage(errorMessage);

            return HealthRecord.newBuilder()
                    .module(moduleName)
                    .component("metric server")
                    .status(HealthRecord.HealthStatus.ERROR)
                    .statusMessage(errorMessage)
                    .eventNotification(eventResult)
                    .build();
        }

        // Missing stats or no earliest date counts as no data. The latest date is not examined
        // here.
        if ((stats == null) || (stats.minDate() == null)) {
            final String errorMessage;

            errorMessage = String.format("No data found on metric server %s.\n%s",
                    config.get().getServer(),
                    (stats == null) ? "" : stats);

            eventResult.addMessage(errorMessage);

            return HealthRecord.newBuilder()
                    .module(moduleName)
                    .component("metric server")
                    .status(HealthRecord.HealthStatus.ERROR)
                    .statusMessage(errorMessage)
                    .eventNotification(eventResult)
                    .build();
        }

        // Both checks always run, inactivity first, and this order fixes the message order in the
        // summary and the event.
        List<CheckResult> checkResults = List.of(
                checkMaxInactivity(now, stats),
                checkMinRetention(now, stats));

        checkResults.stream()
                .filter((result) -> !result.passed)
                .map((result) -> result.message)
                .forEachOrdered(eventResult::addMessage);

        // Built from all results, including passing ones, while the event above holds only the
        // failures.
        String finalMessage = summarize(checkResults);

        boolean failedAnyCheck = checkResults.stream().anyMatch((result) -> !result.passed);

        return HealthRecord.newBuilder()
                .module(moduleName)
                .component("metric server")
                .status(failedAnyCheck ? HealthRecord.HealthStatus.ERROR : HealthRecord.HealthStatus.OK)
                .statusMessage(finalMessage)
                .eventNotification(eventResult)
                .build();
    }

    /**
     * Example: inactivity fails and retention passes. The result is "Metric system has 1 issue."
     * followed by each of the two messages on its own line. With two failures it reads 2 issues.
     */
    private String summarize(List<CheckResult> checkResults) {
        StringBuilder sb = new StringBuilder();

        long issueCount = checkResults.stream()
                .filter((result) -> !result.passed)
                .count();

        if (issueCount > 0) {
            sb.append("Metric system has ").append(issueCount)
                    .append(" issue")
                    .append((issueCount > 1) ? "s" : "")
                    .append(".");

        } else {
            sb.append("Metric system functioning properly.");
        }

        checkResults.stream()
                .forEachOrdered((result) -> sb.append("\n")
                        .append(result.message));

        return sb.toString();
    }

    private CheckResult checkMaxInactivity(ZonedDateTime now, MetricDateStats stats) {
        final String methodName = "checkRequiredRetention";

        final Duration allowedInactivityPeriod = settings.getMaxInactivity();

        // Positive when the latest data lies in the past. A latest date after now gives a negative
        // duration, which passes.
        Duration elapsedDuration = Duration.between(stats.maxDate(), now);

        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(
                    loggerName,
                    methodName,
                    String.format("Latest Metric Date (%s), current Time (%s), Duration(%s)",
                            stats.maxDate(),
                            now,
                            elapsedDuration));
        }

        // Only a strictly greater elapsed time fails, so one equal to the threshold passes.
        if (elapsedDuration.compareTo(allowedInactivityPeriod) > 0) {
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(
                        loggerName,
                        methodName,
                        String.format("Last metric activity (%s) is greater than treshold of %s",
                                elapsedDuration,
                                allowedInactivityPeriod));
            }

            // Hours are truncated. With a 24-hour threshold, 24 hours 30 minutes fails yet reports
            // 24 hours ago. The plural s is added only for thresholds above one hour.
            return new CheckResult(false,
                    String.format("ERROR: Metric activity violation. Last activity %d hours ago exceeds threshold of %d hour%s.",
                            elapsedDuration.toHours(),
                            allowedInactivityPeriod.toHours(),
                            (allowedInactivityPeriod.toHours() > 1) ? "s" : ""));

        } else {
            return new CheckResult(true,
                    String.format("OK: Latest metric data %s. (< %d hours)",
                            stats.maxDate().format(dateFormatter),
                            allowedInactivityPeriod.toHours()));
        }

    }

    /**
     * Retention is the age of the earliest data point, measured from now.
     */
    private CheckResult checkMinRetention(ZonedDateTime now, MetricDateStats stats) {
        final String methodName = "checkRequiredRetention";

        final Duration requiredDuration = settings.getRequiredRetention();

        // A zero retention setting turns this check off, but it still counts as a passed result in
        // the summary.
        if (requiredDuration.isZero()) {
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(
                        loggerName,
                        methodName,
                        String.format("No required metric retention period configured."));
            }

            return new CheckResult(true, "OK: No required retention period configured.");

        } else {

            Duration actualDuration = Duration.between(stats.minDate(), now);

            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(
                        loggerName,
                        methodName,
                        String.format("Earliest Metric Date (%s), current Time (%s), Duration(%s)",
                                stats.minDate(),
                                now,
                                actualDuration));
            }

            // Example: 90 days required and earliest data 60 days old gives 60 < 90, a failure
            // reported as 60 of required 90 days. Exactly 90 days passes.
            if (actualDuration.compareTo(requiredDuration) < 0) {
                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(
                            loggerName,
                            methodName,
                            String.format("Number of metric data days (%s) less than required duration of %s.",
                                    actualDuration.toDays(),
                                    requiredDuration.toDays()));
                }

                return new CheckResult(false,
                        String.format("ERROR: Metric data retention violation. %d of required %d days",
                                actualDuration.toDays(),
                                requiredDuration.toDays()));

            } else {
                return new CheckResult(true,
                        String.format("OK: %d days of metric data. (> %d days)",
                                actualDuration.toDays(),
                                requiredDuration.toDays()));
            }
        }

    }

    /**
     * Holder pairing a pass flag with the message shown in the summary. Only failed results feed
     * the alert event.
     */
    private static class CheckResult {

        public boolean passed;
        public String message;

        public CheckResult(boolean passed, String message) {
            this.passed = passed;
            this.message = message;
        }

    }

}
