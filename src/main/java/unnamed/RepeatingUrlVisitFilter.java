/*
 * Drops a visit whose URL matches, ignoring case, the URL last recorded by onVisit for the same
 * user key. A null or empty URL always passes. stop logs the drop count and then clears both the
 * count and the map, and start calls stop, so URLs are never compared across runs.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Removes visits that have the same URL as previous visit.
 *
 */
public class RepeatingUrlVisitFilter implements VisitFilter {
    private static final String CATEGORY = "VisitLimitByRepeatingUrl";
    private final Map<String, String> lastUrls = new HashMap<>(128);
    private final AtomicInteger filteredCount = new AtomicInteger(0);

    @Override
    public boolean filter(MetricLogRecord ev) {
        final String currentUrl = ev.getRequest().getUrl();
        if (null != currentUrl && !currentUrl.isEmpty()) {
            final String prev = lastUrls.get(ev.getUserInfo().getKey());
            if (null != prev) {
                // Because equalsIgnoreCase is used, "/Home" and "/home" count as the same URL.
                if (currentUrl.equalsIgnoreCase(prev)) {
                    filteredCount.incrementAndGet();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onVisit(MetricLogRecord ev) {
        lastUrls.put(ev.getUserInfo().getKey(), ev.getRequest().getUrl());
    }

    @Override
    public void start() {
        stop();
    }

    @Override
    public void stop() {
        if (AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(CATEGORY, "flush", "Number of visits filtered by repeating URL: " + filteredCount);
        }
        // Clearing the map here means the first visit after a stop always passes.
        lastUrls.clear();
        filteredCount.set(0);
    }

}
