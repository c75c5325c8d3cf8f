/*
 * Background job that removes dashboard metric data older than a cutoff. The constructor fixes the
 * cutoff as midnight, in the system zone, of today minus the given period, and reads the index
 * rotation from a system property. performJob turns that instant back into a date and takes the
 * index pattern from the target's metric reporter configuration when one exists. It then runs
 * ImportDataDeleter with progress forwarded to the job percentage, and returns false when that
 * deletion step throws.
 */
package unnamed;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Optional;

/**
 * Deletes dashboard data older than a period. DeviceAddress.fourSerial is handled differently: its
 * description has no account name, and an empty serial goes to createMetricReporter.
 */
public class DashboardDeleteJob extends AbstractJob {
    private static final String loggerName = "DashboardDeleteJob";
    private final DeviceAddress target;
    private final long cutoffMillis;
    private final RolloverPeriod rotation;
    public DashboardDeleteJob(DeviceAddress target, Period cutoffAge) {
        super(JobDefaults.getRemoveImportType(), 2);
        this.target = target;
        // Computed once here, so a job run later still uses the cutoff from its construction day;
        // for example, a 30-day period gives the start of the day 30 days before construction.
        cutoffMillis = LocalDate.now().minus(cutoffAge).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // valueOf throws IllegalArgumentException if the property names no RolloverPeriod
        // constant, which fails construction.
        this.rotation = RolloverPeriod
                .valueOf(System.getProperty("wc.reporter.metric.rotation", RolloverPeriod.Weekly.name()));
        // substring(1) drops the leading P of the ISO-8601 period text, so P30D prints as 30D.
        if (target.equals(DeviceAddress.fourSerial)) {
            this.setDescription(
                    String.format("Deleting dashboard older than %s", cutoffAge.toString().substring(1)));
        } else {
            this.setDescription(String.format("Deleting dashboard older than %s for %s",
                    cutoffAge.toString().substring(1), ServiceLocator.getDefaultAccess().getAccount(target.getSerialNumber()).getName()));
        }
    }
    @Override
    public boolean performJob() {
        String methodName = "performJob(" + target.getSerialNumber() + ")";
        // Converting back in the same zone yields the cutoff date itself.
        LocalDate cutoffDate = LocalDate.ofInstant(Instant.ofEpochMilli(cutoffMillis), ZoneId.systemDefault());
        boolean success = true;
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(loggerName, methodName,
                    String.format("Removing any dashboard data before %s. %d", cutoffDate, cutoffMillis));
        }
        AuditLog.getInstance().info(getOwner(), AuditLog.LogLevel2.DASHBOARD,
                String.format("Removing any dashboard data before %s.", cutoffDate));
        Optional<MetricServerConfiguration> dt = ServiceLocator.createMetricReporter(target.equals(DeviceAddress.fourSerial) ? "" : target.getSerialNumber());
        // Fallback used when no reporter configuration is present; it is passed to
        // ImportDataDeleter as is.
        String baseIndexPattern = "wc-%s*/";
        if (dt.isPresent()) {
            baseIndexPattern = dt.get().getIndex();
        }
        try {
            ImportDataDeleter idd = new ImportDataDeleter(baseIndexPattern, rotation, cutoffDate);
            String results = idd.setProgressListener(integer -> setPercent(integer)).call();
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(loggerName, methodName, String.format("Results: %s", results));
            }
            // Percent reaches 100 on both success and failure, so the job always shows as
            // finished.
            setPercent(100);
        } catch (Exception ex) {
            String badMessage = String.format("ERROR: Unable to remove dashboard data before %s. %s", cutoffDate, ex);
            AuditLog.getInstance().error(getOwner(), AuditLog.LogLevel2.DASHBOARD, badMessage);
            success = false;
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(loggerName, methodName, badMessage);
                AppLogger.getInstance().logException(loggerName, methodName, ex);
            }
            setPercent(100);
        }
        return success;
    }
}
