/*
 * Receives metric records one at a time, with an optional reset hook.
 */
package unnamed;

public interface EventListener2 {
    void accept(MetricLogRecord event);

    default void reset() {
    }
}
