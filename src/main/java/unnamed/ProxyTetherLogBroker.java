package unnamed;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Broker class for proxy tether data which is passed on to its sink.
 *
 */
public class ProxyTetherLogBroker extends AbstractJobSender {

    /** Component name used in logging messages */
    private static final String COMPONENT_NAME = "ProxyTetherLogBroker";

    public static final JobName PROXY_TETHER_CATEGORY = () -> "PROXY_TETHER_HIT";

    private final ProxyTetherWriterSession sink;

    private final BlockingDeque<ProxyTetherRecord> pending =
            new LinkedBlockingDeque<>();

    /**
     * Constructor
     * @param sink      associated Tether meta data file writer
     */
    public ProxyTetherLogBroker(final ProxyTetherWriterSession sink) {
        this.sink = sink;
    }

    @Override
    public JobName getTask() {
        return PROXY_TETHER_CATEGORY;
    }

    /**
     * Queue a log record and post a task that writes pending records to the sink
     * @param record   a log record
     */
    public void publish(final ProxyTetherRecord record) {
        final String METHOD = "publish";
        try {
            // The deque is unbounded, so putLast does not wait for space.
            pending.putLast(record);

            // Each posted task drains everything pending, so a task may find the queue already
            // empty. Because poll removes each record, every record is written only once.
            post(() -> {
                ProxyTetherRecord r;
                while((r = pending.poll()) != null) {
                    sink.onResult(r);
                }
            });
        } catch (InterruptedException e) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().logException(COMPONENT_NAME,
                        METHOD, e);
            }
        }
    }

    /**
     * Flush all pending events
     */
    public void flush() {
        // No-op
    }
}
