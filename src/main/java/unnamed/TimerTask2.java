/*
 * Base class for timer tasks run by java.util.Timer. Subclasses supply a name, a first run date, a
 * repeat delay in milliseconds and the work in doTask. run wraps doTask with thread naming and
 * error logging. The two static helpers compute the first date at a given hour and convert hours
 * to milliseconds.
 */
package unnamed;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimerTask;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

public abstract class TimerTask2  extends TimerTask {
    public abstract String getName();
    public abstract Date getFirstDate();
    public abstract long getRepeatDelay();
    public abstract void doTask();

    /**
     * Sets the date and time at which the timed job will be run
     * @param hour the desired hour in 24 hour time format
     */
    public static Date nextOccurrenceAtHour(int hour) {
        if(hour < 0 || hour > 23){
            throw new IllegalArgumentException("Invalid hour: " + hour);
        }

        // Example at 14:30: hour 3 gives today's 03:00, which is past, so it becomes tomorrow's
        // 03:00; hour 16 stays today at 16:00.
        LocalDateTime timeToSchedule = LocalDateTime.now()
                .withHour(hour)
                .withMinute(0)
                .withSecond(0)
                .withNano(0);

        // Exactly at the hour, now is not after the target, so today is kept; now is read a second
        // time here.
        if(LocalDateTime.now().isAfter(timeToSchedule)){
            // We are past the desired hour, make this time tomorrow
            timeToSchedule = timeToSchedule.plusDays(1);
        }

        return Date.from(timeToSchedule.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static long hoursToMillis(int hours) {
        if(hours < 1){
            throw new IllegalArgumentException("Invalid number of hours delay: " + hours);
        }

        // For example, 24 hours gives 86,400 seconds, which is 86,400,000 milliseconds.
        return Duration.ofHours(hours).getSeconds() * 1000L;
    }

    @Override
    public void run() {
        // The timer thread takes the task's name, so log lines show which task is running; the
        // name is not restored afterwards.
        Thread.currentThread().setName(this.getName());
        try{
            doTask();
        }catch (Exception e) {
            loggingEvent.systemError(getName() + ":Exception during run:" + e);
            logging.getInstance().catStackTrace("SchedulingTask", "run",e);
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr("SchedulingTask", "run","ERROR: " + e);
                logging.getInstance().perrStackTrace("SchedulingTask", "run", e);
            }
        }
    }
}
