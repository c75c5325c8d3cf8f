/*
 * Queues a logfile validation job every hour, starting at the next full hour.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import wc.utils.jobqueue.jobQueue;

public class LogfilesCheckTimerTask extends TimerTask2 {

    @Override
    public String getName() {
        return "Logfiles Check Timer Task";
    }

    @Override
    public Date getFirstDate() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);

        // start at the next full hour
        hour = hour == 23 ? 0 : hour + 1 ;
        // Uses the hour after the current one, with 23 wrapping to 0, so a task built at 14:20
        // passes hour 15.
        return nextOccurrenceAtHour(hour);
    }

    @Override
    public long getRepeatDelay() {
        return hoursToMillis(1);
    }

    @Override
    public void doTask() {
        final LogfileValidationJob job = new LogfileValidationJob(CfsData.cfsConfig, null, true);
        jobQueue.getInstance().enqueue(job, true);
    }
}
