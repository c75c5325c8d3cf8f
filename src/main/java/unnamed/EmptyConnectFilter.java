/*
 * Drops CONNECT requests that carry zero bytes, but only for records that isCounted selects.
 * Because isCounted returns false here, this class passes every record, and only a subclass that
 * overrides isCounted changes that.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The filter removes 'empty' CONNECT request hits (zero length).
 *
 */
public class EmptyConnectFilter implements VisitFilter {
    private static final String CATEGORY = "HitByEmptyConnect";
    private final AtomicInteger emptyConnects = new AtomicInteger(0);
    private final AtomicInteger totalRequests = new AtomicInteger(0);

    // Decides whether a request is checked; none by default
    public boolean isCounted(MetricLogRecord visit) {
        return false;
    }

    @Override
    public boolean filter(MetricLogRecord ev) {
        if (isCounted(ev)) {
            totalRequests.incrementAndGet();
            // The method name is compared without regard to case. Only exactly zero bytes counts
            // as empty.
            if ("CONNECT".equalsIgnoreCase(ev.getRequest().getMethod()) && 0 == ev.getRequest().getBytes()) {
                emptyConnects.incrementAndGet();
                return false;
            }
        }
        return true;
    }

    @Override
    public void start() {
        stop();
    }

    @Override
    public void stop() {
        if (AppLogger.getInstance().isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%d empty connects from %d requests", emptyConnects.get(), totalRequests.get()));
            AppLogger.getInstance().info(CATEGORY, "flush", sb.toString());
        }
        emptyConnects.set(0);
        totalRequests.set(0);
    }

}
