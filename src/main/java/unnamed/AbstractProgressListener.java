package unnamed;

import java.util.Optional;
import java.util.function.Consumer;

/**
 *
 * A ProgressListener uses a Callback function to report % progress and
 * messages.
 * <p/>
 */
public abstract class AbstractProgressListener implements ProgressListener2 {

    /**
     * Until withConsumer is called, report does nothing.
     */
    public Optional<Consumer<String>> consumer = Optional.empty();

    public AbstractProgressListener() {
    }

    /**
     * Optional.of rejects a null consumer with NullPointerException. Returning this allows chained
     * setup.
     */
    public AbstractProgressListener withConsumer(Consumer<String> consumer) {
        this.consumer = Optional.of(consumer);
        return this;
    }

    @Override
    public void report(String report) {
        consumer.ifPresent(x -> x.accept(report));
    }

    /**
     * Utility method which logs to error and reports message.
     *
     * @param logSource
     * @param method
     * @param message
     */
    public void logAndReport(String logSource, String method, String message) {
        if (AppLogger.getLogger().isErrorEnabled()) {
            AppLogger.getLogger().error(logSource, method, message);
        }

        // The message is reported even when error logging is disabled.
        report(message);
    }
}
