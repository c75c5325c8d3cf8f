/*
 * Runs an endless loop that wakes just after each hour boundary and decides whether to queue an
 * Active Directory import job. run renames the thread, then alternates checkSchedule and
 * waitUntilNextHour. An exception from a check is logged and the loop carries on. The schedule
 * value from adManager controls the decision: -1 only logs that import is off, -2 queues a job at
 * every new hour, and any other value queues one only when it equals the current hour. lastHour is
 * the one piece of state kept between passes, and it stops a second check within the same hour.
 */
package unnamed;

import java.util.Calendar;

import wc.cf.server.cfsCfgMaster;
import wc.utils.ad.adManager;
import wc.utils.ad.jobQueueDataAd;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;

public class LdapImportThread implements Runnable   {
    private static String TAG = "cfsLdapImportThread";

    public cfsCfgMaster cfgMaster = null;

    public static final int CHECK_PERIOD = 60;
    private int lastHour = -1;

    @Override
    public void run() {
        String tag = "run";
        // Takes the "-"-separated token at index 2 of the current thread name, and the thread is
        // renamed "ldap-" plus that token.
        String nameLdap = StringUtils.getTokenAt(Thread.currentThread().getName(),"-",2);
        Thread.currentThread().setName("ldap-" + nameLdap);
        // The loop has no exit, so catching the exception is what keeps one failed check from
        // ending the thread.
        while(true) {
            try {
                checkSchedule();
            } catch(Exception e) {
                if(logging.getInstance().perrReady()) { logging.getInstance().perrStackTrace(TAG,tag,e); }
            }
            waitUntilNextHour();
        }
    }

    /**
     * determine if it is time to get the ldap data
     */
    private void checkSchedule() {
        String tag = "check";
        // The hour is read once so that the log lines, the comparison and the stored lastHour all
        // use the same value.
        int currentHour = TimeUtils.getCurrentHour();
        // When the value is -1 nothing is queued, but lastHour is still updated at the end.
        if(adManager.getInstance().schedTimeGet() == -1) {
            if(logging.getInstance().pminReady()) { logging.getInstance().pmin(TAG,tag,"Automatic Active Directory import is not enabled."); }
        }
        else {
            if(logging.getInstance().pminReady()) { logging.getInstance().pmin(TAG,tag,"Automatic Active Directory import is enabled."); }
            if(logging.getInstance().pmedReady()) { logging.getInstance().pmed(TAG,tag,"currentHour(" + currentHour + ")"); }
            // The wake-up normally lands in a new hour; this guard skips a repeat pass if the loop
            // comes back within the same hour.
            if(lastHour == currentHour) {
                if(logging.getInstance().pminReady()) { logging.getInstance().pmin(TAG,tag,"This hour is the same as the previous hour, we have alread done our check, lets just let it sleep again"); }
            }
            else {
                int scheduledHour = adManager.getInstance().schedTimeGet();
                // -2 matches any hour, so a job is queued once per hour. For a scheduled value of
                // 3, only the pass that wakes at about 03:00:05 queues a job.
                if(scheduledHour == -2 || currentHour == scheduledHour) {
                    if(logging.getInstance().pminReady()) { logging.getInstance().pmin(TAG,tag,"READY:scheduledHour(" + scheduledHour + "),current Hour(" + currentHour + ")"); }
                    if(!fetchLdapData()) {
                        if(logging.getInstance().perrReady()) { logging.getInstance().perr(TAG,tag,"ERROR:unable to get the ldap data."); }
                    }
                } else {
                    if(logging.getInstance().pmedReady()) { logging.getInstance().pmed(TAG,tag,"NOT READY:scheduledHour(" + scheduledHour + "),current Hour(" + currentHour + ")"); }
                }
            }
        }
        // Updated on every branch, including the disabled one.
        lastHour = currentHour;
    }

    /**
     * Only queues a jobQueueDataAd built with a null argument, and never does the import itself;
     * ok never changes, so this always returns true.
     */
    public static boolean fetchLdapData() {
        String tag = "getLdapData";
        boolean ok = true;
        jobQueueDataAd ldapData = new jobQueueDataAd(null);
        jobQueue.getInstance().enqueue(ldapData,false);
        return ok;
    }

    /** sleep until the next time the ldap thread can run
     *
     */
    private void waitUntilNextHour() {
        String tag = "waitUntilNextHour";
        try {
            // Finds the next top of the hour by adding one hour to now and zeroing minutes and
            // seconds. At 14:37:20, hourLater is 15:37:20 and the target is 15:00:00, so the sleep
            // is 22 min 40 s plus the 5 s margin.
            Calendar calendar = Calendar.getInstance();
            long currentTime = TimeUtils.currentTimeMillis();
            long hourLater = currentTime + TimeUtils.hourMillis;

            // clear() also zeroes the milliseconds, which the six-argument set below leaves
            // untouched.
            calendar.clear();
            // Calendar months count from 0, so one is subtracted from TimeUtils.getMonth.
            calendar.set(TimeUtils.getYear(hourLater),TimeUtils.getMonth(hourLater) - 1,TimeUtils.getDayOfMonth(hourLater),TimeUtils.getHourOfDay(hourLater),0,0);
            long sleepms = calendar.getTime().getTime() - currentTime;
            // The 5 s margin puts the wake-up past the boundary, so getCurrentHour already reports
            // the new hour.
            sleepms += 5000L;
            if(logging.getInstance().pmedReady()) { logging.getInstance().pmed(TAG,tag,TimeUtils.currentTimeMillis() + ":" + TimeUtils.formatTimestamp(TimeUtils.currentTimeMillis()) + ":sleep(" + sleepms + " ms),current+sleep(" + (currentTime + sleepms) + " ms),current+sleep(" + TimeUtils.formatTimestamp(currentTime + sleepms) + ")"); }
            SystemUtils.sleepQuietly(sleepms);
            if(logging.getInstance().pmedReady()) { logging.getInstance().pmed(TAG,tag,TimeUtils.currentTimeMillis() + ":" + TimeUtils.formatTimestamp(TimeUtils.currentTimeMillis()) + ":Waking Up->" + TimeUtils.formatDateTime(TimeUtils.currentTimeMillis())); }
        } catch(Exception e) {
            // Any exception here ends the wait early, and run goes straight on to the next check.
            if(logging.getInstance().perrReady()) { logging.getInstance().perr(TAG,tag,"ERROR:sleep was interrupted!"); }
        }
    }




}
