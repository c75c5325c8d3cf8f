/*
 * Runs once a day, starting at a configured hour, and computes web sessions for the previous day
 * for every eligible reporting target. runLock stops a new run from starting while an earlier one
 * still holds it. In cloud mode each enabled company with reporting on and a metric endpoint gets
 * its own context in its own time zone. Otherwise each data source except those flagged isO365 or
 * isMDefender gets a context that uses one shared zone. buildAnalyzer creates each SessionContext,
 * and a WebSessionIndexPopulator runs on it synchronously.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import wc.cf.server.cfsCfgMaster;
import wc.reporter.metric.processors.SessionTrackerConfiguration;
import wc.utils.xml.xmlLogfiles;

/**
 * The class wraps web session processing execution.
 * <p>
 * The class configuration is based on Java properties:
 * wc.sessions.task.hour = "2" - defines hour of the day when session processing has to start.
 */
public class SessionPopulatorTask
        extends TimerTask2 {

    private static final String TASK_NAME = "SessionPopulatorPostProcessingTask";
    private final ReentrantLock runLock = new ReentrantLock();
    private final Duration interval = Duration.ofDays(1);
    /**
     * Read once when the task is built. A value that is not an integer makes Integer.parseInt
     * throw and the task is not created.
     */
    private final int startHour = Integer.parseInt(System.getProperty("wc.sessions.task.hour", "2"));
    private final ObjectMapper objectMapper = JsonMapperFactory.createMapper(ZoneId.systemDefault());

    public SessionPopulatorTask() {
        super();
    }

    @Override
    public String getName() {
        return "Web Session Populator Post Processing Timer Task";
    }

    @Override
    public Date getFirstDate() {
        return TimerTask2.nextOccurrenceAtHour(startHour);
    }

    @Override
    public long getRepeatDelay() {
        // One day, which is 86,400,000 ms.
        return interval.toMillis();
    }

    /**
     * Build new SessionContext for the day ending at the given time.
     */
    private SessionContext buildAnalyzer(DeviceAddress addr, ZonedDateTime zdt, MetricServerConfiguration endpoint) {
        // The window covers the 24 hours before zdt. For a zdt of midnight on day D, it runs from
        // midnight on D-1 to midnight on D.
        SessionContext.Builder builder = SessionContext.builder().setEndpoint(endpoint)
                .setStart(zdt.minusDays(1)).setStop(zdt);
        // If there is no stored configuration, or the JSON cannot be mapped, the builder keeps a
        // null config, and build then uses a default SessionTrackerConfiguration.
        final String configData = ServiceLocator.getDataValue(addr, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_SESSIONS_CONFIG");
        if (configData != null) {
            try {
                builder.setConfig(objectMapper.readValue(configData, SessionTrackerConfiguration.class));
            } catch (JsonProcessingException ex) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(TASK_NAME, "buildSessionTrackerConfig", String.format("ERROR: Unable to map '%s' to object. %s", configData, ex));
                }
            }
        }
        return builder.build();
    }

    @Override
    public void doTask() {
        String functionName = "doTask";
        // If another thread holds the lock, this call returns without doing anything.
        if (runLock.isLocked()) {
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(TASK_NAME, functionName, String.format("Previous thread still running. Do Nothing."));
            }
            return;
        }
        // Truncated to midnight of the current system date. Each branch then reads that local
        // midnight in the target's zone, so a run at the start hour on day D covers the whole of
        // day D-1.
        final LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.DAYS);
        runLock.lock();
        try {
            Optional<MetricServerConfiguration> endpoint;
            if (cfsCfgMaster.productInfo.isCloud()) {
                for (LicenseInfo2 li : ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getLicenseConfig().getLicenses()) {
                    // Licenses with company id -1 are skipped, as are those with status 1
                    // (disabled), those with reporting off and those without a metric endpoint.
                    if (li.getCompanyId() == -1) {
                        continue;
                    }
                    if (li.getStatus() == 1) { // disabled
                        if (AppLogger.getInstance().isDebugEnabled()) {
                            AppLogger.getInstance().debug(TASK_NAME, functionName, String.format("Cloud company %s(%s) disabled. Do not populate sessions info.", li.getCompanyName(), li.getSerialNumber()));
                        }
                        continue;
                    }
                    if (!li.isReportingEnabled()) {
                        if (AppLogger.getInstance().isDebugEnabled()) {
                            AppLogger.getInstance().debug(TASK_NAME, functionName, String.format("Cloud company %s(%s) reporting disabled. Do not populate sessions info.", li.getCompanyName(), li.getSerialNumber()));
                        }
                        continue;
                    }
                    endpoint = ServiceLocator.createMetricReporter(li.getSerialNumber());
                    if (!endpoint.isPresent()) {
                        if (AppLogger.getInstance().isDebugEnabled()) {
                            AppLogger.getInstance().debug(TASK_NAME, functionName, String.format("Cloud company %s(%s) metric index is empty.", li.getCompanyName(), li.getSerialNumber()));
                        }
                        continue;
                    }
                    if (AppLogger.getInstance().isDebugEnabled()) {
                        AppLogger.getInstance().debug(TASK_NAME, functionName, String.format("Calculating web Sessions for Cloud company %s(%s).", li.getCompanyName(), li.getSerialNumber()));
                    }
                    // Each company's window follows its own time-zone setting.
                    ZonedDateTime zdt = ZonedDateTime.of(now, ZoneId.of(li.getTimezone()));
                    SessionContext context = buildAnalyzer(DeviceAddress.ofSerial(li.getSerialNumber()), zdt, endpoint.get());
                    new WebSessionIndexPopulator(context).run();
                }
            } else {
                // One zone is used for every data source, so all of them get the same window.
                ZonedDateTime newStop = ZonedDateTime.of(now, ServiceLocator.getZoneSettings(DeviceAddress.fourSerial).getZoneId());
                for (xmlLogfiles logfile : cfsCfgMaster.xmgr.getXmlLogfiles()) {
                    if (logfile.isO365() || logfile.isMDefender()) {
                        continue;
                    }
                    endpoint = ServiceLocator.createMetricReporter(logfile.uidGet());
                    if (!endpoint.isPresent()) {
                        if (AppLogger.getInstance().isDebugEnabled()) {
                            AppLogger.getInstance().debug(TASK_NAME, functionName, String.format("Metric index for data source %s(%s) is empty.", logfile.aliasGet(), logfile.uidGet()));
                        }
                        continue;
                    }
                    if (AppLogger.getInstance().isDebugEnabled()) {
                        AppLogger.getInstance().debug(TASK_NAME, functionName, String.format("Calculating web Sessions for data source %s(%s).", logfile.aliasGet(), logfile.uidGet()));
                    }
                    SessionContext context = buildAnalyzer(DeviceAddress.fourSerial, newStop, endpoint.get());
                    new WebSessionIndexPopulator(context).run();
                }

            }
        } finally {
            // Releasing the lock in finally means an exception from a populator does not block
            // later runs.
            runLock.unlock();
        }
    }

}
