/*
 * Drops a visit when the same user key already has a recorded visit time within limitMillis of it,
 * unless the visit is marked logged. filter only reads the map, and onVisit alone records times.
 * start empties the map and then calls stop, which logs the drop count and zeroes it. stop keeps
 * the map.
 */
package unnamed;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Removes visits that are too close in time.
 *
 */
public class DurationVisitFilter implements VisitFilter {
    private static final String CATEGORY = "VisitLimitByDuration";
    private final Map<String, ZonedDateTime> lastVisitTimes = new HashMap<>(128);
    private final long limitMillis;
    private final AtomicInteger filteredCount = new AtomicInteger(0);

    public DurationVisitFilter(long limitMillis) {
        super();
        this.limitMillis = limitMillis;
    }

    @Override
    public boolean filter(MetricLogRecord ev) {
        final ZonedDateTime prev = lastVisitTimes.get(ev.getUserInfo().getKey());
        if (null != prev) {
            // Uses the absolute gap, so order does not matter. With limitMillis 30000, a previous
            // time of 10:00:00 and a visit at 10:00:20 give 20000, which is not above 30000, so
            // the visit is dropped.
            if (!ev.getMetrics().isLogged() && !(Math.abs(Duration.between(prev, ev.getDateTime()).toMillis()) > limitMillis)) {
                filteredCount.incrementAndGet();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onVisit(MetricLogRecord ev) {
        lastVisitTimes.put(ev.getUserInfo().getKey(), ev.getDateTime());
    }

    @Override
    public void start() {
        lastVisitTimes.clear();
        stop();
    }

    @Override
    public void stop() {
        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(CATEGORY, "stop", "Number of visits filtered by time: " + filteredCount);
        }
        filteredCount.set(0);
    }

}
