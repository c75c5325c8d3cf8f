/*
 * Runs forever, checking once per clock hour whether the daily work is due. The work is cleanup,
 * refreshing local addresses, resetting connection counts and, when sync is enabled, queuing a
 * logfile validation job. Each pass calls checkAndRunDailyTasks, then sleeps until just past the
 * next hour. m_lastCheckedHour stops an early or repeated wake-up within the same hour from
 * running the work twice. Boxes that are both configured and detected as secondary skip the work
 * entirely.
 */
package unnamed;

import java.util.Calendar;
import java.util.Optional;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;

/**
 *  Wakes up every hour and runs the daily cleanup and logfile
 *  synchronization at the configured autoSyncHour.
 */
public class LogfileXmlSyncThread implements Runnable
{
    private static String threadName = "cfsAutoLogfileXmlSyncThread";
    private cfsCfgMaster m_config = null;
    public static final int CHECK_INTERVAL = 60;
    /**
     * -1 never equals a clock hour, so the first check always evaluates the schedule.
     */
    private int m_lastCheckedHour = -1;

    public LogfileXmlSyncThread(cfsCfgMaster config)
    {
        String methodName = "cfsAutoLogfileXmlSyncThread";
        m_config = config;
        if(logging.getInstance().pdebugReady()) logging.getInstance().pdebug(threadName, methodName, "Thread will run at (" + m_config.getImportScheduleTime() + ")");
    }

    @Override
    public void run()
    {
        String methodName = "run";
        // rename the thread using the third '-' separated part of its current name
        String remotePortNum = StringUtils.getToken(Thread.currentThread().getName(), "-", 2);
        Thread.currentThread().setName("LogfileXmlSync"+"-"+remotePortNum);

        // The loop has no exit. On an exception it still waits for the next hour, so a failing
        // check runs at most once per hour instead of spinning.
        while( true ) {
            try {
                checkAndRunDailyTasks();
                waitUntilNextHour();
            } catch (Exception ex) {
                if(logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(threadName, methodName, ex);
                waitUntilNextHour();
            }
        }
    }

    private void checkAndRunDailyTasks()
    {
        String methodName = "check";
        int currentHour = TimeUtils.getCurrentHour();
        int autoSyncHour = m_config.getAutoSyncHour();
        if(logging.getInstance().pmedReady()) logging.getInstance().pmed(threadName, methodName,     "currentHour("+currentHour+")");

        // Guards against running twice in one hour, for example when the sleep ends slightly
        // early.
        if( m_lastCheckedHour == currentHour )
        {
            if(logging.getInstance().pminReady()) logging.getInstance().pmin(threadName, methodName, "This hour is the same as the previous hour, we have alread done our check, lets just let it sleep again");
        }
        // run the daily tasks at the auto sync hour, or at midnight when it is -2
        else if( (currentHour == autoSyncHour) || (autoSyncHour == -2 && currentHour == 0) )
        {
            // Both conditions must hold to skip: the settings mark this box secondary, and the
            // array instance reports it as secondary.
            if( cfsCfgMaster.settings.isSecondaryBox() && array.getInstance().isSecondary() ) {
                if(logging.getInstance().pminReady()) logging.getInstance().pmin(threadName, methodName,"Logfile synchronization should not run on a secondary Cyfin reporter box.");
            }
            else {
                if(logging.getInstance().pdebugReady()) logging.getInstance().pdebug(threadName, methodName, "Running daily cleanup and synchronization");

                // daily cleanup / reset
                m_config.runDailyCleanup();
                // Cleanup, address refresh and counter reset run at the sync hour whether or not
                // sync is enabled. Only the steps below depend on isSyncEnabled.
                ConnectionInfo.refreshLocalAddresses();
                ConnectionCounter.getInstance().reset();

                // The pairing filter and syslog stats are reset only when cleanup is not skipped.
                // The validation job is queued whenever sync is enabled.
                if( cfsCfgMaster.settings.isSyncEnabled() )
                {
                    if( ! cfsCfgMaster.settings.isCleanupSkipped() ) {
                        // reset roles and sessions
                        ServiceLocator.getPairingService(DeviceAddress.fourSerial).setFilter(Optional.empty());
                        ServiceLocator.getSyslogForwarder(DeviceAddress.fourSerial).resetStats();
                    }

                    // queue the logfile update job
                    LogfileValidationJob job = new LogfileValidationJob(m_config, null, false);
                    // The job is only queued here; it runs on the job queue's own thread.
                    jobQueue.getInstance().enqueue(job, false);
                }
            }
        }
        // Recorded on every pass, including skipped and non-sync hours, so the same-hour guard
        // always reflects the last check.
        m_lastCheckedHour = currentHour;
    }
    
    private void waitUntilNextHour()
    {
        String methodName = "waitUntilNextHour";
        try
        {
            Calendar calLock = Calendar.getInstance();
            long mSecNow = TimeUtils.currentTimeMillis();
            // Worked example: at 13:42:10, adding one hour gives 14:42:10. Truncating it yields
            // 14:00:00, so the sleep is 1,070,000 ms plus the 5,000 ms margin, or 1,075,000 ms.
            long mSecOffsetNow = mSecNow + TimeUtils.hourMillis;
            // clear zeroes every field, including milliseconds, so the target is exactly the top
            // of the hour. The month gets -1 because Calendar months are zero-based.
            calLock.clear();
            calLock.set(TimeUtils.getYear(mSecOffsetNow),TimeUtils.getMonth(mSecOffsetNow)-1,TimeUtils.getDayOfMonth(mSecOffsetNow),TimeUtils.getHour(mSecOffsetNow),0,0);
            // The margin ensures getCurrentHour reads the new hour on waking rather than the last
            // second of the old one.
            long sleepMSec = (calLock.getTime().getTime() - mSecNow + 5000); // wake 5 seconds past the top of the hour

            if(logging.getInstance().pmedReady()) logging.getInstance().pmed(threadName,methodName,TimeUtils.currentTimeMillis()+":"+TimeUtils.formatDateTime(TimeUtils.currentTimeMillis())+":sleep("+sleepMSec+" ms),current+sleep("+(mSecNow + sleepMSec)+" ms),current+sleep("+TimeUtils.formatDateTime(mSecNow + sleepMSec)+")");
            SystemUtils.sleepQuietly(sleepMSec);
            if(logging.getInstance().pmedReady()) logging.getInstance().pmed(threadName,methodName,TimeUtils.currentTimeMillis()+":"+TimeUtils.formatDateTime(TimeUtils.currentTimeMillis())+":Waking Up->"+TimeUtils.formatTime(TimeUtils.currentTimeMillis()));
        }
        catch( Exception ex )
        {
            // Any failure here is logged and returns. run then loops straight into the next check.
            if(logging.getInstance().perrReady()) logging.getInstance().perr(threadName, methodName, "ERROR:sleep was interrupted!");
        }
    }

}
