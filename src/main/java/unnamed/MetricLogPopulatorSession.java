package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A collection of event populators for a session
 * 
 */
public class MetricLogPopulatorSession {
    /**
     * Only the builder creates sessions; populators run in list order.
     */
    public final List<EventFilter> populators    = new ArrayList<EventFilter>();

    // use builder
    private MetricLogPopulatorSession() {

    }

    /**
     * Insert the log record into the metric storage
     * 
     * @param log                   Timestamped data which can be inserted
     * @return  {@code false} as soon as one populator fails for the record
     */
    public boolean addRecord(MetricLogRecord log) {
        // Stops at the first populator that rejects the record. Example: with A, B, C and B
        // failing, A has already taken the record and C never sees it. With no populators this
        // returns true.
        for (int i = 0; i < this.populators.size(); i++) {
            if (!this.populators.get(i).filter(log)) {
                if (AppLogger.getInstance().isWarningEnabled()) {
                    AppLogger.getInstance().warning("MetricLogPopulatorSession", "addRecord", String.format("Populator %s (%s), failed for %s.", this.populators.get(i).getClass().getName(), this.populators.get(i), log));
                }
    
                return false;
            }
        }

        return true;
    }

    /**
     * Perform an action for each populate created
     * 
     * @param action    Action to execute
     */
    public void forEachPopulator(Consumer<EventFilter> action) {
        this.populators.stream()
            .forEach(action);
    }

    /**
     * Notify every populator that the session starts
     */
    public void startAll() {
        this.populators.stream()
            .forEach(EventFilter::start);
    }

    /**
     * Notify every populator that the session ends and drop them
     */
    public void endSession() {
        this.populators.stream()
            .forEach(EventFilter::stop);

        // The list is emptied, so after this addRecord accepts every record without any populator.
        this.populators.clear();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final MetricLogPopulatorSession session;

        private Builder() { 
            this.session = new MetricLogPopulatorSession();
        }

        /**
         * Add provide populator as a session participant
         * @param populator Metric insertion enabler
         * 
         * @return  this instance
         */
        public Builder addPopulator(EventFilter populator) {
            this.session.populators.add(populator);
            return this;
        }

        /**
         * Generate a new session
         * 
         * @return  a new collection of populators to participate in a single log insertion
         */
        public MetricLogPopulatorSession build() {
            // Returns the same instance on every call, so populators added after build still join
            // that session.
            return this.session;
        }
    }
}
