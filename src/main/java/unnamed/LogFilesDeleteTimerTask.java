/*
 * Queues a per-account job that deletes log files older than a configurable age, on a daily
 * schedule at an hour read from a system property. enqueueDelete checks the account's
 * customer-data flag and parses the age limit as an ISO-8601 period. It then builds a job owned by
 * "System", queues it and reports it as an info event. A malformed limit is logged and no job is
 * queued.
 */
package unnamed;

import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.Date;

import wc.utils.jobqueue.jobQueue;

public abstract class LogFilesDeleteTimerTask extends TimerTask2 {

    private static final String TAG = "LogFilesDeleteTask";

    @Override
    public String getName() {
        return "Log Files Delete Timer Task";
    }

    @Override
    public Date getFirstDate() {
        // The hour defaults to 3 when the property is absent, and a non-numeric value makes
        // parseInt throw.
        final int eodHour = Integer.parseInt(System.getProperty("wc.logfiles.delete.schedule.hour", "3"));
        return nextOccurrenceAtHour(eodHour);
    }

    @Override
    public long getRepeatDelay() {
        return hoursToMillis(24);
    }
    
    private static boolean isDeleteEnabled(final DeviceAddress account) {
        // Deletion stays off unless the account's customer data sets this flag, because the
        // default is false.
        return ServiceLocator.getDataBooleanOr(account, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_LOG_FILE_DELETE_ENABLED", false);
    }
    
    private static String getDeleteLimit(final DeviceAddress account) {
        // The default "P2Y" parses as a period of two years.
        return ServiceLocator.getDataValueOr(account, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_LOG_FILE_DELETE_LIMIT", "P2Y");
    }

    public void enqueueDelete(final DeviceAddress account) {
        final String TAG = LogFilesDeleteTimerTask.TAG;
        final String methodName = "doTask(" + account.getSerialNumber() + ")";

        if (!isDeleteEnabled(account)) {
            if (AppLogger.getInstance().isDebugReady()) {
                AppLogger.getInstance().debug(TAG, methodName, "Log Files Delete Scheduler is disabled.");
            }
            return;
        }
        
        try {
            final Period limit = Period.parse(getDeleteLimit(account));

            final LogFilesDeleteJob job = new LogFilesDeleteJob(account, limit);
            job.setOwner("System");

            jobQueue.getInstance().enqueue(job, false);

            ErrorReporter.getInstance().report(job.getOwner(), ErrorReporter.LogLevel2.INFO,
                    String.format("%s::%s:Queued up logfile delete job for files older than %s", TAG, methodName, limit));
        } catch (DateTimeParseException e) {
            if (AppLogger.getInstance().isErrorReady()) {
                // The limit is read again for this message, so the log shows the raw stored value
                // that failed to parse.
                AppLogger.getInstance().error(TAG, methodName, String.format("Unable to parse limit from \"%s\". %s", getDeleteLimit(account), e));
            } 
        }
    }
}
