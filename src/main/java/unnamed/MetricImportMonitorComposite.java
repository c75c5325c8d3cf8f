package unnamed;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Abstraction for monitoring changes to metric data import.
 */
public class MetricImportMonitorComposite implements Consumer<Collection<LogInformationParser.LogInfo>>, ListenerHost {
    /**
     * Holds listeners and, after a delay, looks up the current sources. Listeners that are due get
     * the snapshot; the others are kept and another lookup is scheduled.
     */
    private static final String MONITOR_NAME                        = "MetricImportMonitorComposite";
    /**
     * A lookup runs 5 s after queueUpdate schedules it.
     */
    private static final long UPDATE_DELAY_SECONDS                  = 5l;   

    /**
     * For Runnable implementation to trigger a metric source lookup
     */
    private static final class MetricSourceUpdateTask implements Runnable {
        private static final String TASK_NAME       = "MetricSourceUpdateTask";

        private final Optional<String> sourceConfig;
        private final String sourceId;
        private final Consumer<Collection<LogInformationParser.LogInfo>> onSourcesFound;

        /**
         * Constructor
         * 
         * @param sourceConfig  Optional source configuration
         * @param sourceId  Identifier for the source type
         * @param onSourcesFound    Action to do once discovered data has been recorded
         */
        public MetricSourceUpdateTask(Optional<String> sourceConfig, String sourceId, 
                Consumer<Collection<LogInformationParser.LogInfo>> onSourcesFound)
        {
            this.onSourcesFound = onSourcesFound;
            this.sourceId = sourceId;
            this.sourceConfig = sourceConfig;
        }

        @Override
        public void run() {
            final var methodName = "run";

            try {
                final var results = new MetricDataViewer(this.sourceConfig, this.sourceId).call();

                if (AppLogger.getInstance().isInfoEnabled()) {
                    AppLogger.getInstance().info(TASK_NAME, methodName, String.format("Found %d sources", results.size()));
                }

                // Calls back into the monitor's accept on the scheduled executor's thread.
                this.onSourcesFound.accept(results);
            } catch (Exception e) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(TASK_NAME, methodName, String.format("ERROR: Unable to look up metric source data. %s", e));
                }

                // Clear it as current data is unavailable
                this.onSourcesFound.accept(Collections.EMPTY_LIST);
            }
        }
    }

    private Collection<Listener> listeners          = new HashSet<>();
    private volatile Collection<LogInformationParser.LogInfo> currentSources        = Collections.EMPTY_SET;
    /**
     * A listener seen for the first time is always due, so it is notified after its first lookup
     * even when nothing has changed. Later notifications need a newer change time.
     */
    private LocalDateTime lastChangeTime            = LocalDateTime.now().minusDays(1);
    private final String name;
    private final Optional<String> sourceConfig;
    private volatile boolean updatePending      = false;
    private final Lock lock                     = new ReentrantLock();

    /**
     * Constructor
     * 
     * @param sourceConfig  Optional source configuration
     * @param name  Identifier for the source type being monitored
     */
    public MetricImportMonitorComposite(Optional<String> sourceConfig, String name) {
        this.sourceConfig = sourceConfig;
        this.name = name;
    }

    private String description() {
        return String.format("Metric Monitor (%s)", this.name);
    }

    @Override
    public void accept(Collection<LogInformationParser.LogInfo> sources) {
        final var methodName = String.format("%s::accept", description());

        { // Crit sect
            final var critSect = this.lock;
            critSect.lock();

            try {
                // Cleared before the listeners are processed, so the queueUpdate at the end of
                // this method can schedule a new lookup.
                this.updatePending = false;
            } finally {
                critSect.unlock();
            }
        }

        // Compares against the previous snapshot, which is only replaced further down.
        if (sourcesChanged(sources)) {
            this.lastChangeTime = LocalDateTime.now();

            if (AppLogger.getInstance().isInfoEnabled()) {
                final var builder = new StringBuilder();
                builder.append("Current Metric Source:\n");
                sources.stream()
                    .forEach(info -> builder.append("\t").append(info).append("\n"));

                AppLogger.getInstance().info(MONITOR_NAME, methodName, builder.toString());
            }
        } else {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(MONITOR_NAME, methodName, "No new changes to source");
            }
        }

        this.currentSources = sources;

        // Iterate through available callbacks and notify listeners
        // Listeners which fail the date refresh check are put back into the queue to try next time
        final var critSect = this.lock;
        critSect.lock();

        try {
            final var empty = this.listeners;
            // Due listeners are dropped after notification. Those not due are put back in the new set,
            // so each listener is notified at most once per accepted change.
            this.listeners = new HashSet<>();

            empty.stream()
                .forEach(callback -> {
                    if (callback.isDue(this.lastChangeTime)) {
                        // Listeners receive a read-only view of the snapshot.
                        callback.onUpdate(Collections.unmodifiableCollection(this.currentSources));
                    } else {
                        // Put it back into the queue to test again something new comes along
                        this.listeners.add(callback);
                    }
                });

            // Keeps polling every 5 s for as long as any listener is still waiting.
            if (this.listeners.isEmpty()) {
                // No listeners left waiting
                SystemUtils.clearDiskCache();
            } else {
                // Some listeners are still waiting; schedule another lookup
                queueUpdate();
            }
        } finally {
            critSect.unlock();
        }
    }
    
    /**
     * Determine if there are updates to the sources available for metric import
     * 
     * @param sources   Current collection of imported log data
     * @return  {@code true} if an update is needed to the current dataset
     */
    private boolean sourcesChanged(Collection<LogInformationParser.LogInfo> sources) {
        // Collectors.toMap throws IllegalStateException if two entries share a log name.
        final var currentMap = this.currentSources.stream()
            .collect(Collectors.toMap(info -> info.getLogName(), info -> info));

        final var updatedMap = sources.stream()
            .collect(Collectors.toMap(info -> info.getLogName(), info -> info));

        // Example: the same names with the same counts give false; a log going from 10 to 12
        // records gives true.
        if (currentMap.size() != updatedMap.size()) {
            return true;
        } else {
            for(var entry : currentMap.entrySet()) {
                final var updated = updatedMap.get(entry.getKey());

                if (updated == null) {
                    // Source no longer exists
                    return true;
                }

                if (updated.getNumberOfRecords() != entry.getValue().getNumberOfRecords()) {
                    // More or less records available
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Force a refresh of tracked metric sources
     */
    public void queueUpdate() {
        final var methodName =  String.format("%s::queueUpdate", description());
        final var critSect = this.lock;
        critSect.lock();

        try {
            // At most one lookup is pending at a time; further requests only log a warning.
            if (! this.updatePending) {
                final var thread = ServiceLocator.getSchedulingTimer().getExecutor();
                thread.schedule(new MetricSourceUpdateTask(this.sourceConfig, this.name, this), UPDATE_DELAY_SECONDS, TimeUnit.SECONDS);

                this.updatePending = true;

                if (AppLogger.getInstance().isInfoEnabled()) {
                    AppLogger.getInstance().info(MONITOR_NAME, methodName, String.format("Queued tasks to update metric sources."));
                }
            } else {
                if (AppLogger.getInstance().isWarningEnabled()) {
                    AppLogger.getInstance().warning(MONITOR_NAME, methodName, String.format("Task to update metric sources aleady pending."));
                }
            }
        } finally {
            critSect.unlock();
        }
    }

    /**
     * Add a callback for when an update to the metric sources occurs
     * 
     * @param listener  Callback when updates occur
     */
    @Override
    public void addListener(Listener listener) {
        // Registering always requests a lookup; if one is already pending, no extra one is
        // scheduled.
        this.lock.lock();
        try {
            this.listeners.add(listener);   // find out what is there
        } finally {
            this.lock.unlock();
        }
        queueUpdate();  // schedule discovery
    }

    @Override
    public void removeListener(Listener listener) {
        // Removing a listener that is not registered has no effect.
        this.lock.lock();
        try {
            this.listeners.remove(listener);
        } finally {
            this.lock.unlock();
        }
    }
}
