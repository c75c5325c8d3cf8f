/*
 * Blocks until none of a given set of log names appears in the metric data pushed by a
 * ListenerHost, then runs the empty-index purge. performJob registers the job as a listener and
 * waits on a future that onUpdate completes with each update. onUpdate recounts how many names are
 * still present and sets the progress. If the wait ends by timeout, interruption or cancellation
 * while names remain, a stored cancel task runs once instead of the purge. cancelJob and onUpdate
 * act on the same remainingCount and confirmationFuture that the waiting loop reads.
 */
package unnamed;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

/**
 * Waits until the deleted logs no longer show up in the metric data, then purges empty indices.
 */
public class LogMetricDeleteVerifierJob extends AbstractJob implements ListenerHost.Listener {
    private static final String JOB_NAME = "LogMetricDeleteVerifierJob";
    /**
     * The names whose disappearance is awaited; progress is the share of this set no longer found
     * in the metric data.
     */
    private final Set<String> pendingMetricNames;
    /**
     * Starts at the size of the name set and is recomputed on every update; an empty name set
     * starts it at zero, so performJob skips waiting and purges at once.
     */
    private int remainingCount;
    private final ListenerHost metricWaiter;
    private CompletableFuture<Boolean> confirmationFuture = new CompletableFuture<>();
    private LocalDateTime lastNotified;
    /**
     * Empty until setCancelTask is called; runCancelTask clears it before running, so the task
     * runs at most once.
     */
    private Optional<Callable<?>> cancelTask = Optional.empty();

    public LogMetricDeleteVerifierJob(final ListenerHost metricWaiter, final Set<String> pendingMetricNames) {
        super(JobDefaults.getVerifyMetricDataType(), 2);
        setDescription(JobDefaults.getVerifyMetricRemovalType());
        this.pendingMetricNames = pendingMetricNames;
        this.metricWaiter = metricWaiter;
        this.remainingCount = pendingMetricNames.size();
    }

    @Override
    public boolean performJob() {
        final String methodName = "performJob";
        try {
            // Each pass waits for one update and loops while names remain, so the five-minute
            // timeout applies to each update rather than to the whole wait.
            while (remainingCount > 0) {
                confirmationFuture = new CompletableFuture<>(); //Create a fresh future for this task.
                // Registration comes after the fresh future is in place, so an update arriving
                // right away completes the future this pass waits on.
                metricWaiter.addListener(this);
                confirmationFuture.get(5, TimeUnit.MINUTES); //Wait up to five minutes for the logs to no longer be in metric services.

            }
        } catch (final CancellationException | InterruptedException | ExecutionException | TimeoutException ex) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(JOB_NAME, methodName, 
                        String.format("ERROR: While waiting for metric data confirmation. %s", ex));
            }
        } finally {
            // The job unregisters on every exit path, including a timeout or a cancel.
            metricWaiter.removeListener(this);
        }
        
        // This point is also reached after a caught exception; the count alone decides between
        // purging and running the cancel task.
        if (remainingCount == 0) { //Only run report when metric data no longer available.
            if (AppLogger.getLogger().isInfoEnabled()) {
                AppLogger.getLogger().info(JOB_NAME, methodName, 
                        String.format("All metric data available, run report."));
            }
            
            new EmptyIndicesPurgeJob().performJob(); //Run empty indices purge job.
        } else {
            // Remaining names mean the wait ended early, so the stored task runs instead of the
            // purge.
            runCancelTask();
        }
        return true;
    }
    
    /**
     * Synchronized so that cancelJob and performJob, which both call it, cannot both take the
     * task; failures are logged and never rethrown.
     */
    private synchronized void runCancelTask() {
        final String methodName = "runCancelTask";
        if (cancelTask.isPresent()) {
            final Callable<?> task = cancelTask.get();
            cancelTask = Optional.empty(); //Run the incomplete task only once.
            try {
                task.call();
                if (AppLogger.getLogger().isInfoEnabled()) {
                    AppLogger.getLogger().info(JOB_NAME, methodName, String.format("Finished running incomplete task!"));
                }
            } catch (final Exception e) {
                if (AppLogger.getLogger().isErrorEnabled()) {
                    AppLogger.getLogger().error(JOB_NAME, methodName, String.format("ERROR: Running incomplete task. %s", e));
                    AppLogger.getLogger().error(JOB_NAME, methodName, e);
                }
            }
        }
    }
    
    public void setCancelTask(final Callable<?> cancelTask) {
        this.cancelTask = Optional.of(cancelTask);
    }
    
    @Override
    public void cancelJob() {
        cancelled = true;
        
        // The prefix check keeps repeated cancels from stacking the prefix and from resetting the
        // result again.
        if (!description.startsWith("Canceling...")) {
            description = "Canceling..." + description; //Mark as canceled.
            setResultStatus(false);
            setResultDescription(description);
        }

        runCancelTask();
        // Cancelling the future makes the get in performJob throw CancellationException, which
        // ends its loop and leads to its own runCancelTask call; that call does nothing, because
        // the task was already cleared here.
        confirmationFuture.cancel(true); //Exceptions should be caught elsewhere.
        notifyDependents();
    }

    @Override
    public boolean isDue(final LocalDateTime dueTime) {
        // Returns true only when dueTime is later than the last accepted time, and records it; for
        // example, after a call at 10:00, a second call at 10:00 returns false and one at 10:01
        // returns true.
        if (lastNotified == null || lastNotified.isBefore(dueTime)) {
            lastNotified = dueTime;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onUpdate(final Collection<LogInformationParser.LogInfo> metricData) {
        final String methodName = "metricDataNotification";
        // Only names present in this update count as still pending, so a name missing from one
        // update is treated as gone.
        final Set<String> logNames = metricData.stream().map(li -> li.getLogName()).collect(Collectors.toSet());

        final Set<String> remainingInProgress = pendingMetricNames.stream()
                .filter(m -> logNames.contains(m))
                .collect(Collectors.toSet());
        
        remainingCount = remainingInProgress.size();

        // The percent is the removed share rounded down: with 3 pending names and 1 still present,
        // 100.0 * 2 / 3 = 66.67, which gives 66.
        setPercent(Double.valueOf((100.0 * (pendingMetricNames.size() - remainingCount) / (double) pendingMetricNames.size())).intValue());
        
        // When nothing remains, progress is forced to 100 and the disk cache is cleared before the
        // waiting loop is released.
        if (remainingInProgress.isEmpty()) {
            setPercent(100);
            
            SystemUtils.clearDiskCache();
        } else {
            if (AppLogger.getLogger().isInfoEnabled()) {
                AppLogger.getLogger().info(JOB_NAME, methodName, 
                        String.format("Deleted Logs Left (%d): %s", remainingCount, remainingInProgress));
            }
        }
            
        
        // The future is completed whatever the count; performJob ignores the boolean and rechecks
        // remainingCount, so a false result just starts another wait.
        confirmationFuture.complete(remainingInProgress.isEmpty());
    }
}
