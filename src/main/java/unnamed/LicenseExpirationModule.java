/*
 * Weekly check that maps the license status from cfsCfgMaster.productInfo.archivePath() to a
 * HealthRecord for this module. Every branch attaches a LicenseExpiringEvent2 built from the same
 * info.
 */
package unnamed;

import java.time.Duration;

import wc.cf.server.cfsCfgMaster;
import wc.config.data.health.HealthRecord;

public class LicenseExpirationModule implements HealthMonitor {

    // Name of this class for use in logging.
    private static final String loggerName = "NonCloudLicenseExpirationModule";

    /**
     * Used as the key for this module's configuration, baseline and cached record.
     */
    public static final String moduleName = "License Expiration";

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public Duration getCheckFrequency() {
        // Seven days. HealthManager.initialize uses this as the module's notification frequency
        // when no stored configuration names it, so a persisting warning or error is re-notified
        // at most weekly.
        return Duration.ofDays(7);
    }

    @Override
    public HealthRecord checkStatus() {
        LicenseChecker.DetailedLicenseInfo info = cfsCfgMaster.productInfo.archivePath();
        // license status 1 maps to OK, 2 to warning, anything else to error.
        if (info.getStatus() == 1) {

            return HealthRecord.newBuilder()
                    .module(moduleName)
                    .component("license")
                    .status(HealthRecord.HealthStatus.OK)
                    .statusMessage(info.getDetailMessage())
                    .eventNotification(new LicenseExpiringEvent2(info))
                    .build();

        } else if (info.getStatus() == 2) {

            return HealthRecord.newBuilder()
                    .module(moduleName)
                    .component("license")
                    .status(HealthRecord.HealthStatus.WARNING)
                    .statusMessage(info.getDetailMessage())
                    .eventNotification(new LicenseExpiringEvent2(info))
                    .build();

        } else {

            // Any status other than 1 or 2 yields ERROR, which notifies even when no earlier
            // record exists, unless the level is NONE. This method never returns null.
            return HealthRecord.newBuilder()
                    .module(moduleName)
                    .component("license")
                    .status(HealthRecord.HealthStatus.ERROR)
                    .statusMessage(info.getDetailMessage())
                    .eventNotification(new LicenseExpiringEvent2(info))
                    .build();
        }
    }

}
