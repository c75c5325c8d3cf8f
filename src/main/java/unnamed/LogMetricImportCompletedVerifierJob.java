package unnamed;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Verifies that metric data is indeed available for a provide source name.
 */
public class LogMetricImportCompletedVerifierJob implements Callable<Boolean>, ListenerHost.Listener {

    /**
     * Waits until the monitor reports at least requiredRecordCount records for metricSourceName.
     * On success it clears the disk cache; otherwise it runs the cancel task.
     */
    private static final String JOB_NAME                = "LogMetricImportCompletedVerifierJob";

    private final long requiredRecordCount;
    private CompletableFuture<Boolean> completion       = new CompletableFuture<>();
    private final ListenerHost importMonitor;
    private LocalDateTime lastDataTime;
    private Optional<Callable<?>> cancelTask            = Optional.empty();
    private final AtomicLong importedCount              = new AtomicLong(0l);
    private final String metricSourceName;

    /**
     * Constructor
     * 
     * @param importMonitor     Refresher of information about imported metric data
     * @param metricSourceName  Associated metric source listing
     * @param requiredRecordCount   Minimum number of records required to be considered imported
     * 
     */
    public LogMetricImportCompletedVerifierJob(ListenerHost importMonitor, String metricSourceName, long requiredRecordCount) {
        this.metricSourceName = metricSourceName;
        this.requiredRecordCount = requiredRecordCount;
        this.importMonitor = importMonitor;
    }

    /**
     * call() returns true on every path, so success and failure can only be told apart by the log
     * or by the cancel task having run.
     */
    @Override
    public Boolean call() {
        final var methodName = "call";

        try {
            // A fresh future is needed on each pass, because get() on an already completed future
            // returns at once and the loop would spin.
            while (!this.isImportComplete()) {
                // reset completion trigger
                this.completion = new CompletableFuture<>();

                this.importMonitor.addListener(this);

                // Completion is fulfilled by the importMonitor invoking this object
                this.completion.get(25L, TimeUnit.SECONDS);
            }
        } catch (CancellationException | InterruptedException | ExecutionException | TimeoutException e) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(JOB_NAME, methodName, String.format("ERROR: While waiting for metric data confirmation. %s", e));
            }
            
        } finally {
            // Runs on every exit path, so the host never keeps notifying this job after call() has
            // returned.
            this.importMonitor.removeListener(this);
        }

        if (isImportComplete()) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(JOB_NAME, methodName, String.format("All metric data available."));
            }
            // Consider all data to be confirmed to exist
            SystemUtils.clearDiskCache();
        } else {
            // Should only be here if there was a failure
            this.runCancelTask();
        }

        return true;
    }

    /**
     * Indicates whether the minimum number of records have been imported
     * 
     * @return  {@code true} metric data is ready in the database
     */
    private boolean isImportComplete() {
        // A requiredRecordCount of 0 or less is met at once, so call() finishes without
        // registering a listener.
        return this.importedCount.get() >= requiredRecordCount;
    }

    private void runCancelTask() {
        final var methodName = "runCancelTask";

        if (this.cancelTask.isPresent()) {
            try {
                this.cancelTask.get().call();

                if (AppLogger.getInstance().isInfoEnabled()) {
                    AppLogger.getInstance().info(JOB_NAME, methodName, String.format("Finished running incomplete task!"));
                }
            } catch (Exception e) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(JOB_NAME, methodName, String.format("ERROR: Running incomplete task. %s", e));
                    AppLogger.getInstance().stackTrace(JOB_NAME, methodName, e);
                }
            }
        }
    }

    /**
     * Associates an optional clean up task
     * 
     * @param callable  task to run if metric data is not confirmed
     */
    public void setCancelTask(Callable<?> callable) {
        // Only one task is kept; a later call replaces the earlier one. Optional.of rejects null
        // with a NullPointerException.
        this.cancelTask = Optional.of(callable);
    }

    /**
     * Cancels this job
     */
    public void cancel() {
        // The task runs before the future is cancelled. The waiting call() then wakes with a
        // CancellationException and, while the import is still incomplete, runs the task again.
        this.runCancelTask();
        this.completion.cancel(true);
    }

    @Override
    public boolean isDue(LocalDateTime time) {
        // Only a time strictly after the last accepted one is due; an equal or earlier time leaves
        // the listener waiting. The first call is always due.
        if (lastDataTime != null && ! this.lastDataTime.isBefore(time)) {
            return false;
        }

        this.lastDataTime = time;
        return true;
    }

    @Override
    public void onUpdate(Collection<LogInformationParser.LogInfo> logInfo) {
        // The count is overwritten, not added to. If the source is missing from the update, the
        // count keeps its last value. Example: required 100 and 40 reported logs 60 left.
        final var methodName = "metricDataNotification";

        // look for the specific metric source
        logInfo.stream()
            .filter(info -> info.getLogName().equals(this.metricSourceName))
            .findAny()
                .ifPresent(info -> this.importedCount.set(info.getNumberOfRecords()));

        final var status = isImportComplete();

        if (! status) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(JOB_NAME, methodName, String.format("Number of records left to import (%d) for %s", (requiredRecordCount - this.importedCount.get()), this.metricSourceName));
            }
        }

        // notify the executing thread
        this.completion.complete(status);
    }
}
