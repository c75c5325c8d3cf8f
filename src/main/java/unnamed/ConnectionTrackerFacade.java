/*
 * Exposes a ConnectionTracker through the EventStream interface. Incoming connection events go
 * onto an EventQueue that feeds the tracker, and every query is passed straight to the tracker.
 * The queue is registered with the shared job queue manager when the facade is built and removed
 * by dispose.
 */
package unnamed;

import java.util.List;

public class ConnectionTrackerFacade implements EventStream {

    // Private state
    private final ConnectionTracker tracker;
    private final EventQueue listener;

    public ConnectionTrackerFacade(final ConnectionTracker tracker) {
        this.tracker = tracker;

        // Register the event queue that feeds the tracker
        this.listener = new EventQueue(tracker);
        JobQueueManager.getInstance().getQueue().addJob(listener);

        JobQueueManager.getInstance().start();
    }

    @Override
    public void subscribe(ConnectionEvent event) {
        listener.enqueue(event);
    }

    @Override
    public int size() {
        return tracker.getOpenCount();
    }

    @Override
    public long lastTimestamp() {
        // This returns the tracker's running connection total, which the flush resets.
        return tracker.getTotalCount();
    }

    @Override
    public ConnectionLimiter snapshot() {
        return tracker.getStats();
    }

    @Override
    public int capacity() {
        return tracker.getConnectionLimit();
    }

    @Override
    public List<TimestampOffset> range(long start, long end) {
        return tracker.getHistory(start, end);
    }

    @Override
    public void flush() {
        tracker.flushWindow();
    }

    public void dispose() {
        JobQueueManager.getInstance().getQueue().removeJob(listener);
        // Flushing last writes the count gathered so far into the history.
        flush();
    }
}
