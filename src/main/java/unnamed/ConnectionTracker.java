package unnamed;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import wc.proxy.proxyConfiguration;

/**
 * Tracks live open connections, per-hour connection totals and the limit states.
 */
public class ConnectionTracker {

    /**
     * Store for the recorded connection history.
     */
    private final TimestampOffsetStore historyStore;

    /**
     * Internal storage for the open connection count (live).
     */
    private final AtomicInteger openCount = new AtomicInteger(0);

    /**
     * Internal storage for the total connection count (history).
     */
    private final AtomicLong totalCount = new AtomicLong(0);

    /**
     * Tracks the connection limit states.
     */
    private final ConnectionLimiter stats = new ConnectionLimiter();

    /**
     * Start of the current hourly interval; initialized on the first event
     * and reset with every new interval.
     */
    private Instant windowStart = null;

    public ConnectionTracker(TimestampOffsetStore historyStore) {
        this.historyStore = historyStore;
    }

    /**
     * Method processes a connection event. When a new hour has begun, the
     * total count is first flushed to the storage facility.
     */
    public void trackConnection(ConnectionEvent event) {

        // The hour boundary is checked only when an event arrives. An hour with no events gets no
        // entry. Example: events at 10:59 and then 12:05 record one entry for 10:00, and the
        // window restarts at 12:00.
        if (windowStart == null) {
            // Initialize interval marker
            windowStart = Instant.now()
                .truncatedTo(ChronoUnit.HOURS);
        } else if (windowStart.isBefore(Instant.now()
            .truncatedTo(ChronoUnit.HOURS))) {

            // Close the current interval and start a new one
            flushWindow();
            windowStart = Instant.now()
                .truncatedTo(ChronoUnit.HOURS);
        }

        // Both limits are read from configuration on every event, with defaults 35000 and 55000. A
        // non-numeric value throws NumberFormatException.
        int keepAliveLimit = Integer.parseInt(proxyConfiguration
            .getInstance()
            .getParameter("keep_alive_connection_limit", "35000"));
        int connectionLimit = getConnectionLimit();

        if (event.getKind() == ConnectionEvent.EventKind.OPEN) {
            int current = openCount.incrementAndGet();
            totalCount.incrementAndGet();
            // With the defaults, the reset state starts at 35000 open connections and the hard
            // state at 55000.
            if (current >= connectionLimit) {
                stats.activateHard();
            } else if (current >= keepAliveLimit) {
                stats.activateReset();
            }
        } else {
            // Closes decrement without a floor, so a close with no matching open lowers the count
            // below its true value.
            int current = openCount.decrementAndGet();
            if (stats.isHardLimited() && current < keepAliveLimit) {
                stats.resolveHard();
            }
            // The reset state clears below half the keep-alive limit, rounded. Example: 35000
            // gives 17500, and 35001 gives 17501.
            if (stats.isLimited() && current < Math.round(keepAliveLimit / 2.0)) {
                stats.resolveReset();
            }
        }
    }

    /**
     * Method returns the current active connection count.
     */
    public int getOpenCount() {
        return openCount.get();
    }

    /**
     * Method returns the current total connection count, which gets
     * reset whenever the window is flushed.
     */
    public long getTotalCount() {
        return totalCount.get();
    }

    /**
     * Returns the connection limit states.
     */
    public ConnectionLimiter getStats() {
        return stats;
    }

    /**
     * Returns the history (as recorded).
     */
    public List<TimestampOffset> getHistory(long start, long end) {
        return historyStore.findBetween(start, end);
    }

    /**
     * Gets the configured connection limit.
     */
    public int getConnectionLimit() {
        return Integer.parseInt(proxyConfiguration.getInstance()
            .getParameter("connection_limit", "55000"));
    }

    /**
     * Method persists the total count of the current hour interval and
     * resets the count.
     */
    public void flushWindow() {
        // Before any event has arrived, the entry is stamped with the current hour.
        historyStore.add(new TimestampOffset(
            windowStart == null ? Instant.now().truncatedTo(ChronoUnit.HOURS) : windowStart,
            totalCount.get()));
        totalCount.set(0L);
    }
}
