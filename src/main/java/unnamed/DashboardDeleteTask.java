/*
 * Runs a daily timer task that queues the deletion of old dashboard data for a device context.
 * getFirstDate and getRepeatDelay let the timer start it at a configured hour (default 3) and
 * repeat it every 24 hours. deleteOldData first checks two switches: a system property, and
 * whether this array instance is a secondary. It then reads the customer's retention period and
 * queues a DashboardDeleteJob owned by "System" on the job queue, with an audit entry. The data is
 * removed by that job, not here.
 */
package unnamed;

import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.Date;

import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;

public abstract class DashboardDeleteTask extends TimerTask2 {
    private static final String LOG_NAME = "DashboardDeleteTask";

    @Override
    public String getName(){
        return "Dashboard Delete Timer Task";
    }

    @Override
    public Date getFirstDate(){
        // The hour comes from a system property. Integer.parseInt throws NumberFormatException on
        // non-numeric text, and nextOccurrenceAtHour rejects values outside 0–23.
        String defHourStr = System.getProperty("wc.logfiles.delete.schedule.hour", "3");
        int defHour = Integer.parseInt(defHourStr);
        return TimerTask2.nextOccurrenceAtHour(defHour);
    }

    @Override
    public long getRepeatDelay(){
        return TimerTask2.hoursToMillis(24); // Do it every 24 hours
    }

    private static String getRetentionLimit(DeviceAddress context) {
        // The value is ISO-8601 period text for Period.parse; the default "P3M" is three months.
        return ServiceLocator.getDataValueOr(context, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_REPORTING_DASHBOARD_TIME_LIMIT", "P3M");
    }

    public void deleteOldData(DeviceAddress context) {
        String methodName = "doTask(" + context.getSerialNumber() + ")";

        // Boolean.parseBoolean gives false for anything other than "true" in any case, so a
        // misspelled value turns the deletion off.
        boolean scheduledDashDataDeleteEnabled = Boolean.parseBoolean(System.getProperty("wc.logfiles.delete.schedule.dashboard.enabled", "true"));
        if(!scheduledDashDataDeleteEnabled){
            if(AppLogger.getInstance().isInfoEnabled()){
                AppLogger.getInstance().info(LOG_NAME, methodName, "Dashboard delete disabled. Do nothing.");
            }
            return;
        } else if(array.getInstance().isSecondary()) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(LOG_NAME, methodName, "Dashboard delete disabled for secondaries. Do nothing.");
            }
            return;
        }

        try {
            // Text that Period.parse can't read, such as "3 months", goes to the catch below, and
            // no job is built or queued.
            Period executionTimeframe = Period.parse(getRetentionLimit(context));
            final DashboardDeleteJob deleteOldDashboardData = new DashboardDeleteJob(context, executionTimeframe);
            deleteOldDashboardData.setOwner("System");

            jobQueue.getInstance().enqueue(deleteOldDashboardData, false);
            AuditLog.getInstance().log(deleteOldDashboardData.getJobKey(), AuditLog.LogLevel2.INFO, String.format("%s::%s:Queued up dashboard delete job for data older than %s", LOG_NAME, methodName, executionTimeframe));
        } catch(DateTimeParseException ex) {
            if(AppLogger.getInstance().isErrorEnabled()){
                // The retention limit is read again here so the log shows the rejected text.
                AppLogger.getInstance().warn(LOG_NAME, methodName, String.format("Unable to parse limit from \"%s\". %s", getRetentionLimit(context), ex));
            }
        }
    }
}
