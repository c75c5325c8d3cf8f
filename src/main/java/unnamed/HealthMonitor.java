/*
 * Contract for one health check. HealthManager uses the frequency as its default notification
 * interval.
 */
package unnamed;

import java.time.Duration;

import wc.config.data.health.HealthRecord;

public interface HealthMonitor {

    public String getModuleName();

    public Duration getCheckFrequency();

    public HealthRecord checkStatus();

}
