package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one cacheable record per user key for windowSeconds. The record is sent when the next
 * record for that key arrives, or when it leaves the cache with its publish flag still set.
 */
public class MetricCache implements LevelListener {

    private static final String TAG = "MetricGenerator";

    private Cache<String, MetricLogRecord> cache;
    private Timer timer = new Timer(true);
    private int windowSeconds = 180;
    private final RecordSink sink;

    private class CleanupTask extends TimerTask {
        @Override
        public void run() {
            // Guava evicts expired entries only during cache activity. This periodic cleanUp makes
            // expired records reach the sink even when no new records arrive.
            cache.cleanUp();
        }
    }

    public MetricCache(RecordSink sink) {
        this.sink = sink;
        configureExpiry(windowSeconds);
    }

    private void configureExpiry(int windowSeconds) {
        cache = CacheBuilder.newBuilder()
                .removalListener(notification -> {
                    final MetricLogRecord record = (MetricLogRecord) notification.getValue();
                    if (record != null && record.isPublish()) {
                        sink.handle(record);
                    }
                })
                .expireAfterWrite(windowSeconds, TimeUnit.SECONDS)
                .build();

        // A cancelled Timer cannot be scheduled again, so a new one is created on every
        // reconfiguration.
        timer.cancel();
        timer = new Timer(true);

        // For the default window of 180 s, cleanup first runs after 180000 ms and then repeats at
        // that interval.
        long delay = windowSeconds * 1000L;
        timer.scheduleAtFixedRate(new CleanupTask(), delay, delay);
    }

    @Override
    public void accept(MetricLogRecord logRecord) {

        // Records carrying a docid skip the cache, are marked duplicate, and go straight to the
        // sink.
        if (logRecord.getMetrics().isVisit() && logRecord.getExtras().get("docid") == null) {

            final MetricLogRecord inCache = cache.getIfPresent(logRecord.getUserInfo().getKey());
            if (null != inCache) {
                // Publish the cached record with the time elapsed until this one, capped at the window
                inCache.setPublish(false);
                // Uses the absolute difference, so a record older than the cached one still gives
                // a non-negative gap. For example, a 200 s gap with a 180 s window publishes 180.
                final long timeDiff = Math.abs(Duration.between(inCache.getDateTime(), logRecord.getDateTime()).getSeconds());
                if (timeDiff > windowSeconds) {
                    inCache.getMetrics().setTime(windowSeconds);
                } else {
                    inCache.getMetrics().setTime(Long.valueOf(timeDiff).intValue());
                }
                sink.handle(inCache);
            }
            // Add latest metadata to cache
            logRecord.getMetrics().setTime(windowSeconds);
            cache.put(logRecord.getUserInfo().getKey(), logRecord);
        } else {
            if (logRecord.getExtras().get("docid") != null) {
                logRecord.getMetrics().setDuplicate(true);
            }
            sink.handle(logRecord);
        }
    }

    @Override
    public int getWindowSeconds() {
        return windowSeconds;
    }

    @Override
    public void setWindowSeconds(int windowSeconds) {
        this.windowSeconds = windowSeconds;
        // Builds a new cache and timer for the new window. Entries in the previous cache are not
        // carried over; still-publishable ones are passed to the sink first.
        cache.invalidateAll();
        cache.cleanUp();
        configureExpiry(windowSeconds);
    }

    @Override
    public void reset() {
        // invalidateAll followed by cleanUp passes every still-publishable record to the sink. No
        // further cleanups run until setWindowSeconds is called.
        timer.cancel();
        cache.invalidateAll();
        cache.cleanUp();
    }

}
