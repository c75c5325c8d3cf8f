/*
 * Supplies the thresholds and time zone that MetricDataIntegrityModule reads on each check.
 */
package unnamed;

import java.time.Duration;
import java.time.ZoneId;

public interface MonitorSettings {

    public Duration getRequiredRetention();

    public Duration getMaxInactivity();

    public ZoneId getZone();

}
