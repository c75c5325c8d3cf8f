/*
 * Decides which incoming health records should produce notifications and delivers the accepted
 * ones in delayed batches. addNotificationEvents compares each record with that module's
 * configuration and with the last record accepted for the same module. Accepted records go into a
 * pending list and become the new baseline. A single-thread scheduler then runs issueNotifications
 * after delayMillis, which hands everything pending to the consumer and clears the list. One
 * ReentrantLock guards the pending list, the configuration map and the baseline map, so filtering,
 * baseline replacement and delivery never interleave.
 */
package unnamed;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import wc.config.adapter.common.health.HealthEventNotificationConfiguration;
import wc.config.data.health.HealthRecord;
import wc.utils.event.WCEventThread;

/**
 * This class handles incoming lists of HealthRecord objects, checks to see which are eligible
 * to be sent out as health notifications.
 */
public class HealthEventNotifier {

    // Name of this class for use in logging.
    private static final String loggerName = "HealthEventNotifier";

    /**
     * Guards pendingRecords, configurations and recordsByModule. Both the threads calling
     * addNotificationEvents and the scheduler thread take it, so filtering and delivery never
     * overlap.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Applies to any module with no entry in configurations. It is never put into that map, so
     * getConfigurations does not return it.
     */
    private final HealthEventNotificationConfiguration defaultConfiguration = new HealthEventNotificationConfiguration();
    /**
     * Records that passed the filter but have not been delivered yet. addNotificationEvents fills
     * it, and issueNotifications empties it after the consumer returns.
     */
    private final ArrayList<HealthRecord> pendingRecords = new ArrayList();
    private final Map<String, HealthEventNotificationConfiguration> configurations = new HashMap();
    /**
     * Holds the last record accepted for notification per module, not the last one seen. Records
     * that are filtered out never replace it, so the status and timestamp comparisons measure from
     * the last notified record. Example: with a one-day frequency, hourly ERROR records for a
     * module notify once, and again only for the first record a full day after that one.
     */
    private final Map<String, HealthRecord> recordsByModule = new HashMap();

    private final Consumer<Collection<HealthRecord>> notifier;

    /**
     * A single thread, so scheduled deliveries run one after another and never concurrently with
     * each other.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * The batching window, read when each delivery is scheduled, so a change affects only later
     * schedules. With 5000, records added before the first scheduled run fires go out in the same
     * batch.
     */
    private int delayMillis = 5000;

    /**
     * With no consumer, records are still filtered, become the baseline and are cleared on
     * delivery, but nothing is sent.
     */
    public HealthEventNotifier() {
        this(null);
    }

    public HealthEventNotifier(Consumer<Collection<HealthRecord>> notifier) {
        this.notifier = notifier;

        WCEventThread.getInstance().addProxyEventHandlerOnce(new EmailEventHandler());
    }

    /**
     * Replaces the baseline wholesale, for example with stored records at start-up, so later
     * records are compared against them. A null map leaves no baseline, so every module falls
     * under the no-previous-entry rules.
     */
    public void replaceRecords(Map<String, HealthRecord> map) {
        final Lock lock = this.lock;
        lock.lock();

        try {
            recordsByModule.clear();
            if (map != null) {
                recordsByModule.putAll(map);
            }

        } finally {
            lock.unlock();
        }
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Replaces any earlier configuration for this module name. It applies to records filtered
     * after this returns; records already pending are still delivered.
     */
    public void setModuleConfiguration(String moduleName, HealthEventNotificationConfiguration configuration) {
        final Lock lock = this.lock;
        lock.lock();

        try {
            configurations.put(moduleName, configuration);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns a new list of the stored configurations, so callers can change the list without
     * touching the map.
     */
    public List<HealthEventNotificationConfiguration> getConfigurations() {
        final Lock lock = this.lock;
        lock.lock();

        try {
            return new ArrayList(configurations.values());

        } finally {
            lock.unlock();
        }
    }

    /**
     * Filters the records, queues the accepted ones, makes them the new baseline and schedules a
     * delivery. Level NONE never notifies. With no baseline, level ALL notifies on any non-OK
     * status and other levels notify only on ERROR. On a status change, it notifies unless the new
     * status is WARNING under a level other than ALL. With the same non-OK status, it notifies
     * only when the frequency is non-zero and the time since the baseline is at least that
     * frequency. An unchanged OK never notifies.
     */
    public void addNotificationEvents(Collection<HealthRecord> collection) {
        final String methodName = "addNotificationEvents";

        final Lock lock = this.lock;
        lock.lock();

        try {

            collection.stream()
                    .filter((record) -> {
                        // Null entries are skipped rather than failing the whole batch.
                        if (record == null) {
                            return false;
                        }

                        // Read before any record of this batch is stored as the baseline, so two
                        // records for one module in the same collection are both judged against
                        // the same earlier record.
                        HealthRecord previousRecord = recordsByModule.get(record.getModule());

                        HealthEventNotificationConfiguration config = configurations.getOrDefault(
                                record.getModule(),
                                defaultConfiguration);

                        if (config.getLevel() == HealthEventNotificationConfiguration.NotificationLevel.NONE) {
                            if (AppLogger.getInstance().isDebugEnabled()) {
                                AppLogger.getInstance().debug(loggerName,
                                        methodName,
                                        String.format("Notifications off! (%s:%s::%s)",
                                                record.getModule(),
                                                record.getStatus(),
                                                record.getStatusMessage()));
                            }

                            return false;
                        }

                        // No baseline: a WARNING under a level other than ALL matches neither
                        // branch below and falls through to the final refusal.
                        if (previousRecord == null) {

                            if (config.getLevel() == HealthEventNotificationConfiguration.NotificationLevel.ALL) {

                                if (record.getStatus() != HealthRecord.HealthStatus.OK) {
                                    if (AppLogger.getInstance().isDebugEnabled()) {
                                        AppLogger.getInstance().debug(loggerName,
                                                methodName,
                                                String.format("No previous entry, notify on all except OK. (%s:%s::%s)",
                                                        record.getModule(),
                                                        record.getStatus(),
                                                        record.getStatusMessage()));
                                    }

                                    return true;

                                } else {

                                    if (AppLogger.getInstance().isDebugEnabled()) {
                                        AppLogger.getInstance().debug(loggerName,
                                                methodName,
                                                String.format("No previous entry, by default not notify OK. (%s:%s::%s)",
                                                        record.getModule(),
                                                        record.getStatus(),
                                                        record.getStatusMessage()));
                                    }

                                    return false;
                                }

                            } else if (record.getStatus() == HealthRecord.HealthStatus.ERROR) {
                                if (AppLogger.getInstance().isDebugEnabled()) {
                                    AppLogger.getInstance().debug(loggerName,
                                            methodName,
                                            String.format("No previous entry, notify on error only. (%s:%s::%s)",
                                                    record.getModule(),
                                                    record.getStatus(),
                                                    record.getStatusMessage()));
                                }

                                return true;
                            }

                        } else { // previous record available.
                            // Example: baseline ERROR, new OK, level other than ALL. The status
                            // differs and OK is not WARNING, so the recovery is notified. Baseline
                            // OK, new WARNING, same level: refused.
                            if (previousRecord.getStatus() != record.getStatus()) {

                                if (config.getLevel() == HealthEventNotificationConfiguration.NotificationLevel.ALL ||
                                    (record.getStatus() != HealthRecord.HealthStatus.WARNING)) {
                                    if (AppLogger.getInstance().isDebugEnabled()) {
                                        AppLogger.getInstance().debug(loggerName,
                                                methodName,
                                                String.format("State changed from previous entry (%s), notify. (%s:%s::%s)",
                                                        previousRecord.getStatus(),
                                                        record.getModule(),
                                                        record.getStatus(),
                                                        record.getStatusMessage()));
                                    }

                                    return true;

                                } else {
                                    if (AppLogger.getInstance().isDebugEnabled()) {
                                        AppLogger.getInstance().debug(loggerName,
                                                methodName,
                                                String.format("State changed from previous entry (%s), do not notify for warning. (%s:%s::%s)",
                                                        previousRecord.getStatus(),
                                                        record.getModule(),
                                                        record.getStatus(),
                                                        record.getStatusMessage()));
                                    }

                                    return false;
                                }

                            }

                            // Reached only when the status equals the baseline's. An unchanged OK
                            // skips this block and ends in the final refusal.
                            if (record.getStatus() != HealthRecord.HealthStatus.OK) {
                                // Measured between the two records' own timestamps, not the wall
                                // clock. Example: frequency one hour, baseline stamped 10:00, new
                                // record at 10:40 gives 40 minutes, below the frequency, so it is
                                // muted; a record at 11:05 notifies.
                                Duration duration = Duration.between(previousRecord.getTimestamp(),
                                        record.getTimestamp());

                                // A zero frequency means a repeated non-OK status is notified only
                                // once, until the status changes.
                                if (config.getFrequency().isZero()) {
                                    if (AppLogger.getInstance().isDebugEnabled()) {
                                        AppLogger.getInstance().debug(loggerName,
                                                methodName,
                                                String.format("Previous entry (%s) same and frequency set to once. (%s:%s::%s)",
                                                        previousRecord.getStatus(),
                                                        record.getModule(),
                                                        record.getStatus(),
                                                        record.getStatusMessage()));
                                    }
                                    return false;

                                } else if (duration.compareTo(config.getFrequency()) < 0) {

                                    if (AppLogger.getInstance().isDebugEnabled()) {
                                        AppLogger.getInstance().debug(loggerName,
                                                methodName,
                                                String.format("Previous entry (%s) same and mute enabled (time since %s < %s). (%s:%s::%s)",
                                                        previousRecord.getStatus(),
                                                        previousRecord.getTimestamp(),
                                                        config.getFrequency(),
                                                        record.getModule(),
                                                        record.getStatus(),
                                                        record.getStatusMessage()));
                                    }

                                    return false;

                                } else {

                                    if (AppLogger.getInstance().isDebugEnabled()) {
                                        AppLogger.getInstance().debug(loggerName,
                                                methodName,
                                                String.format("Notify on all except ok. (%s:%s::%s)",
                                                        record.getModule(),
                                                        record.getStatus(),
                                                        record.getStatusMessage()));
                                    }

                                    return true;
                                }
                            }
                        }

                        if (AppLogger.getInstance().isDebugEnabled()) {
                            AppLogger.getInstance().debug(loggerName,
                                    methodName,
                                    String.format("Do not notify by default. (%s:%s::%s)",
                                            record.getModule(),
                                            record.getStatus(),
                                            record.getStatusMessage()));
                        }

                        return false;

                    })
                    .forEach(pendingRecords::add);

            // Checks the whole pending list, not just this batch, so records left from an earlier
            // call also cause another scheduled delivery.
            if (!pendingRecords.isEmpty()) {

                // Accepted records become the baseline at once, before delivery, so calls made
                // during the delay compare against them and do not queue the same status twice.
                pendingRecords.stream()
                        .forEach((rec) -> recordsByModule.put(rec.getModule(), rec));

                // Each call that leaves records pending schedules its own run. The first run to
                // fire delivers everything, and later runs find the list empty.
                scheduler.schedule(this::issueNotifications,
                        delayMillis, TimeUnit.MILLISECONDS);
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs on the scheduler thread after the delay set when it was scheduled.
     */
    private void issueNotifications() {
        final Lock lock = this.lock;
        lock.lock();

        try {

            // Empty when an earlier scheduled run has already delivered this batch.
            if (pendingRecords.isEmpty()) {

                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(
                            loggerName,
                            "issueNotifications",
                            "Notifications already cleared. Do nothing.");
                }

            } else {

                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(
                            loggerName,
                            "issueNotifications",
                            String.format("Issueing %d notifications", pendingRecords.size()));
                }

                if (notifier != null) {
                    // The consumer runs while the lock is held and receives the live pending list,
                    // which is cleared as soon as it returns, so it must copy anything it keeps.
                    notifier.accept(pendingRecords);
                }

                // Skipped if accept throws, which leaves the records pending for the next
                // scheduled run; finally still releases the lock.
                pendingRecords.clear();

            }

        } finally {
            lock.unlock();
        }

    }

}
