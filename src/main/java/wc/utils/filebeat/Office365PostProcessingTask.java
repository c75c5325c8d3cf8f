/*
 * Runs a recurring job that updates Office 365 data on non-cloud installs whose customer data
 * enables Office 365 and that have an O365 log source configured. It first runs one minute after
 * scheduling and then every ten minutes. doTask checks its conditions in a fixed order: cloud,
 * license, configuration, then the lock. Each failed check logs at info level and returns. When
 * all checks pass, updateFields builds a metric reporter for the O365 log source and runs an
 * Office365FieldUpdater against the "wco365-*" index.
 */
package wc.utils.filebeat;

import java.time.Duration;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.LocalDateTime;

import unnamed.DeviceAddress;
import unnamed.AppLogger;
import unnamed.MetricServerConfiguration;
import unnamed.ServiceLocator;
import unnamed.TimerTask2;

import wc.cf.server.cfsCfgMaster;
import wc.utils.xml.xmlLogfiles;

public class Office365PostProcessingTask extends TimerTask2 {

    private static final String CURRENT_CLASS_NAME = "Office365PostProcessingTask";
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public String getName() {
        return "Office365 Post Processing Timer Task";
    }

    @Override
    public Date getFirstDate() {
        // The first run is computed from the moment this is called, using Joda local time
        // converted to a Date.
        return LocalDateTime.now().plusMinutes(1).toDate();
    }

    @Override
    public long getRepeatDelay() {
        // Ten minutes is 600000 ms.
        return Duration.ofMinutes(10).toMillis();
    }

    private boolean isOffice365IncludedInLicense(DeviceAddress account) {
        // Reads OFFICE365_ENABLED from the customer data scope, with false passed as the fallback.
        return ServiceLocator.getDataBooleanOr(account, ServiceLocator.DataScope.CUSTOMER_DATA, "OFFICE365_ENABLED", false);
    }

    private boolean isOffice365Configured() {
        // True when at least one configured log file entry reports isO365.
        return cfsCfgMaster.xmgr.getXmlLogfiles().stream().anyMatch(xmlLogfiles::isO365);
    }

    private void updateFields(DeviceAddress account) {
        final String methodName = "updateFields";
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(
                    CURRENT_CLASS_NAME, methodName, String.format("Start processing...%s", account.getSerialNumber()));
        }
        // Takes the uid of an O365 log file entry, or an empty string when there is none; findAny
        // does not say which entry is picked when several exist.
        Optional<MetricServerConfiguration> metricConfig = ServiceLocator.createMetricReporter(cfsCfgMaster.xmgr.getXmlLogfiles().stream().filter(xmlLogfiles::isO365).map(xmlLogfiles::uidGet).findAny().orElse(""));
        if (metricConfig.isPresent()) {
            final MetricServerConfiguration m = metricConfig.get();
            // m is the same object held by metricConfig, so the updater receives the index pattern
            // set here.
            m.setIndex("wco365-*");
            // Calling run directly executes the update on the timer thread, so doTask holds the
            // lock until the update finishes.
            new Office365FieldUpdater(metricConfig, account).run();
        }
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(
                    CURRENT_CLASS_NAME, methodName, String.format("Processing complete %s.", account.getSerialNumber()));
        }
    }

    @Override
    public void doTask() {
        final String methodName = "doTask";

        if (cfsCfgMaster.productInfo.isCloud()) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(CURRENT_CLASS_NAME, methodName,
                        String.format("Office365 currently not available in cloud. Do nothing."));
            }
            return;
        }
        if (!isOffice365IncludedInLicense(DeviceAddress.fourSerial)) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(CURRENT_CLASS_NAME, methodName,
                        String.format("License does not include Office 365, Do nothing."));
            }
            return;
        }
        if (!isOffice365Configured()) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(CURRENT_CLASS_NAME, methodName,
                        String.format("Office 365 is not configured, Do nothing."));
            }
            return;
        }
        // A run that finds the previous run still holding the lock is dropped, not queued.
        if (lock.isLocked()) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(CURRENT_CLASS_NAME, methodName,
                        String.format("Previous thread still running. Do Nothing."));
            }
            return;
        }
        lock.lock();
        try {
            updateFields(DeviceAddress.fourSerial);
        } finally {
            lock.unlock();
        }
    }
}
