/*
 * Passes metric log records through a blocking deque to a ListenerRegistry, hands off drain work
 * through post, and coordinates shutdown. enqueue appends a record, tracks the peak queue length
 * and posts a job that drains the deque into downstream.onResult. shutdown raises a flag that
 * makes enqueue drop new records, waits for a drain to finish, then resets every downstream
 * listener.
 */
package unnamed;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MetricLogRecordBroker extends AbstractJobSender {

    private static final String TAG = "MetricLogRecordBroker";

    public static final JobName hitType = () -> "METRIC_LOG_HIT";

    private final ListenerRegistry downstream;
    private final BlockingDeque<MetricLogRecord> queue = new LinkedBlockingDeque<>();
    private long maxQueueSize = 0;
    private volatile boolean shuttingDown = false;
    /**
     * Completed only by a drain job that ends after shuttingDown is set, which is what shutdown
     * waits on.
     */
    private final CompletableFuture<Boolean> flushed = new CompletableFuture<>();

    public MetricLogRecordBroker(ListenerRegistry downstream) {
        this.downstream = downstream;
    }

    @Override
    public JobName getTask() {
        return hitType;
    }

    public void enqueue(MetricLogRecord logRecord) {
        try {
            if (shuttingDown) {
                return;
            }

            queue.putLast(logRecord);
            maxQueueSize = Math.max(maxQueueSize, queue.size());

            // Each job empties the whole deque, so a job may find the records of earlier enqueues
            // already taken and do nothing.
            post(() -> {
                MetricLogRecord record;
                while ((record = queue.poll()) != null) {
                    downstream.onResult(record);
                }

                if (shuttingDown) {
                    flushed.complete(true);
                }
            });
        } catch (InterruptedException ignored) {
        }
    }

    public long getMaxQueueSize() {
        return maxQueueSize;
    }

    public void shutdown() {
        shuttingDown = true;

        // An empty queue skips the wait. Otherwise the wait lasts at most one minute, and a
        // timeout or interrupt is logged before listeners are reset anyway.
        if (!queue.isEmpty()) {
            final Instant started = Instant.now();
            try {
                flushed.get(1, TimeUnit.MINUTES);
            } catch (TimeoutException | InterruptedException | ExecutionException e) {
                AuditLog.getInstance().logError(TAG, AuditLog.LogLevel.INFO, String.format("ERROR: While waiting for broker to flush queue for shutdown. %s", e));
            }
            AuditLog.getInstance().log(TAG, AuditLog.LogLevel.INFO, String.format("Broker flushed queue in %s. Max Queue Size: %d", Duration.between(started, Instant.now()), maxQueueSize));
        }
        downstream.resetAll();
    }
}
