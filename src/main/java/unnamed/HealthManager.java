/*
 * Coordinates the registered HealthMonitor modules, caches their latest records and routes results
 * through a HealthEventNotifier. The notifier's consumer stores each delivered batch and queues
 * email events. initialize loads recipients and per-module configurations from the
 * NotificationStore. It gives each registered monitor without a stored configuration one built
 * from its check frequency, then seeds the notifier's baseline from healthState. checkAll and
 * checkModule run the monitors and pass their results to the notifier. The recipient and
 * configuration setters write through to the store when one is set.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import wc.config.adapter.common.health.HealthEventNotificationConfiguration;
import wc.config.data.health.HealthRecord;
import wc.utils.event.WCEvent;
import wc.utils.event.WCEventThread;

public class HealthManager {

    // Name of this class for use in logging.
    private static final String loggerName = "HealthManager";

    /**
     * Only monitors registered before initialize get a default notification configuration built
     * from their check frequency.
     */
    private final List<HealthMonitor> monitors = new ArrayList();
    /**
     * Keys compare ignoring case, so module names that differ only in case share one entry. The
     * map is concurrent because checkAll writes to it from a parallel stream.
     */
    private final Map<String, HealthRecord> cachedRecords = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * In-memory recipient list, read by joinEmailRecipients each time a delivered batch is turned
     * into events.
     */
    private final List<String> emailRecipients = new ArrayList();

    private final BulkHealthRecordStorageAdapter healthState = new BulkHealthRecordStorageAdapter();
    /**
     * Its consumer runs on the notifier's scheduler thread, not on the thread that reported the
     * record.
     */
    private final HealthEventNotifier notifier = new HealthEventNotifier(createNotificationHandler());

    private NotificationStore store;
    private String instanceUuid;

    /**
     * With a null store, recipients and configurations are left as they are and only the notifier
     * baseline is seeded.
     */
    public void initialize(NotificationStore store,
            Supplier<List<String>> supplier,
            String instanceUuid) {

        this.store = store;
        this.instanceUuid = instanceUuid;

        healthState.setInstanceUuid(instanceUuid);

        if (this.store != null) {

            try {

                emailRecipients.addAll(this.store.loadEmailRecipients());

                // The supplier is a fallback, used only when the store returns an empty list. If
                // loading throws, the supplier is not consulted.
                if (emailRecipients.isEmpty()) {
                    emailRecipients.addAll(supplier.get());
                }

            } catch (IOException ex) {

                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(
                            loggerName,
                            "initialize",
                            String.format("ERROR: Unable to load notification email list. %s",
                                    ex));
                }

                ErrorReporter.getInstance().report(
                        loggerName,
                        ErrorReporter.LogLevel2.ERROR,
                        String.format("ERROR: Unable to load notification email list. %s",
                                ex));

            }

            List<HealthEventNotificationConfiguration> configurations = new ArrayList();

            try {

                // A failed load leaves this list empty, so every registered monitor then receives
                // a default configuration below.
                this.store.loadConfigurations()
                        .stream()
                        .forEach(configurations::add);

            } catch (IOException ex) {

                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(
                            loggerName,
                            "initialize",
                            String.format("ERROR: Unable to load notification configurations. %s",
                                    ex));
                }

                ErrorReporter.getInstance().report(
                        loggerName,
                        ErrorReporter.LogLevel2.ERROR,
                        String.format("ERROR: Unable to load notification configurations. %s",
                                ex));

            }

            Set<String> configuredModules = configurations.stream()
                    .map(HealthEventNotificationConfiguration::getModule)
                    .collect(Collectors.toSet());

            // Example: with a stored configuration for License Expiration only, a registered
            // Metric Data Integrity monitor gets a new configuration built from its name and its
            // one-day check frequency.
            monitors.stream()
                    .filter((mon) -> !configuredModules.contains(mon.getModuleName()))
                    .map((mon) -> new HealthEventNotificationConfiguration(
                            mon.getModuleName(),
                            mon.getCheckFrequency()))
                    .forEachOrdered(configurations::add);

            configurations.stream()
                    .forEach((configuration) -> notifier.setModuleConfiguration(configuration.getModule(),
                            configuration));

        }

        // Runs whether or not a store is set, so the notifier compares new records against those
        // held by healthState instead of starting with no baseline.
        notifier.replaceRecords(this.healthState.getRecordsByModule());

    }

    /**
     * Builds the consumer handed to HealthEventNotifier. It passes the delivered batch to
     * healthState, then keeps only event notifications that are PasswordEmailEvent instances. It
     * sets the joined recipient string on each through setSubject and queues them on
     * WCEventThread. Null events and events of other types are dropped.
     */
    private Consumer<Collection<HealthRecord>> createNotificationHandler() {

        return (collection) -> {

            // check notification, then collect final event for multiple messages.
            healthState.accept(collection);

            List<WCEvent> events = collection.stream()
                    .map(HealthRecord::getEventNotification)
                    .filter((event) -> event instanceof PasswordEmailEvent)
                    .map((event) -> {

                        ((PasswordEmailEvent) event).setSubject(joinEmailRecipients());

                        return event;
                    })
                    .collect(Collectors.toList());

            // Whether there is one event or several, each is queued separately; an empty list
            // queues nothing.
            if (events.size() == 1) {

                WCEventThread.getInstance().queueEvent(events.get(0));

            } else {

                events.stream()
                        .forEach((event) -> WCEventThread.getInstance().queueEvent(event));
            }
        };

    }

    public void registerModule(HealthMonitor mon) {
        monitors.add(mon);
    }

    public HealthState getState() {
        return healthState;
    }

    /**
     * Null records are ignored. Otherwise the record is stamped with this instance's id, cached
     * under its own module name and sent to the notifier on its own.
     */
    public void updateRecord(HealthRecord record) {
        if (record != null) {
            record.setInstanceUuid(instanceUuid);

            cachedRecords.put(record.getModule(), record);

            notifier.addNotificationEvents(Set.of(record));
        }
    }

    /**
     * Runs synchronously on the caller. Every monitor whose name matches ignoring case is checked,
     * and null results are dropped without touching the cache.
     */
    public void checkModule(String moduleName) {
        monitors.stream()
                .filter((mon) -> mon.getModuleName().equalsIgnoreCase(moduleName))
                .map(HealthMonitor::checkStatus)
                .filter((rec) -> rec != null)
                .forEach(this::updateRecord);
    }

    public void checkAll() {
        // Monitors run concurrently on a parallel stream. A null result falls back to the cached
        // record, so the notifier still sees the last known state and can re-notify a persisting
        // non-OK status once its frequency has passed. Collecting into a Set drops records that
        // HealthRecord equality treats as equal.
        Set<HealthRecord> records = monitors.parallelStream()
                .map((mon) -> {
                    HealthRecord rec = mon.checkStatus();

                    if (rec != null) {
                        rec.setInstanceUuid(instanceUuid);
                        // Keyed by the monitor's name here, whereas updateRecord keys by the
                        // record's module.
                        cachedRecords.put(mon.getModuleName(), rec);

                        return rec;

                    } else {
                        return cachedRecords.get(mon.getModuleName());
                    }

                })
                .filter((rec) -> rec != null)
                .collect(Collectors.toSet());

        notifier.addNotificationEvents(records);
    }

    public Collection<HealthRecord> getRecords() {
        // The first call that finds monitors registered but nothing cached runs every check
        // synchronously. Later calls return the map's live values view without checking.
        if (!monitors.isEmpty() && cachedRecords.isEmpty()) {
            checkAll();
        }

        return cachedRecords.values();
    }

    public List<String> getEmailRecipients() {
        // A read-only view of the same list, so it reflects later setEmailRecipients calls.
        return Collections.unmodifiableList(emailRecipients);
    }

    /**
     * Example: recipients r1 and r2 give r1;r2. An empty list gives null rather than an empty
     * string.
     */
    private String joinEmailRecipients() {
        final StringBuilder sb = new StringBuilder();

        emailRecipients.stream()
                .forEachOrdered((item) -> sb.append(item)
                        .append(";"));

        if (sb.length() == 0) {
            return null;

        } else {

            // drop final delimiter.
            sb.deleteCharAt(sb.length() - 1);

            return sb.toString();
        }
    }

    public void setEmailRecipients(List<String> recipients) {
        // The in-memory list is replaced before saving, so if the save fails the new list is still
        // used for later notifications.
        emailRecipients.clear();
        emailRecipients.addAll(recipients);

        if (store != null) {

            try {

                store.saveEmailRecipients(recipients);

            } catch (IOException ex) {

                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(
                            loggerName,
                            "setEmailNotificationList",
                            String.format("ERROR: Unable to save notification email list. %s",
                                    ex));
                }

                ErrorReporter.getInstance().report(
                        loggerName,
                        ErrorReporter.LogLevel2.ERROR,
                        String.format("ERROR: Unable to save notification email list. %s",
                                ex));
            }
        }
    }

    public void setModuleConfiguration(String moduleName,
            HealthEventNotificationConfiguration configuration) {

        // The notifier is updated first. Then the whole configuration set is saved, not just this
        // module's.
        notifier.setModuleConfiguration(moduleName, configuration);

        if (store != null) {

            try {
                // this check determines if an item can be removed, instead of adding it to the list.
                HealthEventNotificationConfiguration template = new HealthEventNotificationConfiguration();

                // Example: setting a module's configuration equal to a default-constructed
                // instance drops it from what is saved. The next initialize then rebuilds it from
                // the monitor's check frequency.
                store.saveConfigurations(notifier.getConfigurations()
                        .stream()
                        .filter((config) -> !config.equals(template)) // don't store default items.
                        .collect(Collectors.toList()));

            } catch (IOException ex) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(
                            loggerName,
                            "setModuleNotificationConfiguration",
                            String.format("ERROR: Unable to save notification configurations. %s",
                                    ex));
                }

                ErrorReporter.getInstance().report(
                        loggerName,
                        ErrorReporter.LogLevel2.ERROR,
                        String.format("ERROR: Unable to save notification configurations. %s",
                                ex));
            }
        }
    }

    /**
     * Returns the notifier's copy of its configurations; the default configuration is not
     * included.
     */
    public List<HealthEventNotificationConfiguration> getConfigurations() {
        return notifier.getConfigurations();
    }

}
