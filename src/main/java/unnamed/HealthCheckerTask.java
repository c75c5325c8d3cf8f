/*
 * Runs the health manager's checkAll on a timer. The first run is about two minutes after
 * scheduling, and later runs repeat after the wc.health.timer.sleep duration, 300 seconds by
 * default.
 */
package unnamed;

import java.util.Date;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Timer task for executing the health check
 */
public class HealthCheckerTask extends TimerTask2 {
    /** sleep time between health checks */
    private final Duration sleepDuration = Duration.parse(System.getProperty("wc.health.timer.sleep", "PT300S"));

    @Override
    public String getName() {
        return "Health Checker";
    }

    @Override
    public Date getFirstDate() {
        // Computed on each call as two minutes after the current local time.
        return LocalDateTime.now().plusMinutes(2).toDate();
    }

    @Override
    public long getRepeatDelay() {
        return sleepDuration.getMillis();
    }

    @Override
    public void doTask() {
        ServiceLocator.getHealthManager().checkAll();
    }
}
