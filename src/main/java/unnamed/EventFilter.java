/*
 * Decides for each metric record whether it passes, with optional start and stop hooks.
 */
package unnamed;

public interface EventFilter {
    boolean filter(MetricLogRecord event);

    default void start() {
    }

    default void stop() {
    }
}
