package unnamed;

/**
 * Interface for visit filters.
 *
 */
public interface VisitFilter extends EventFilter {
    /**
     * Per-event hook that does nothing by default. Filters that keep per-user state override it.
     */
    default void onVisit(MetricLogRecord ev) {
    };

}
