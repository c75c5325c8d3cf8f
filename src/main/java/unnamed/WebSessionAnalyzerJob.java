/*
 * Collects time slices per index key, merges overlapping or close slices for the same key, and
 * then runs one WebSessionIndexPopulator per merged slice. mergeSlices works in place: it widens
 * surviving slices and marks absorbed ones with the ignored flag, then returns the survivors
 * sorted by start. performJob builds each context with this job as parent and the configuration
 * given at construction. A failure in one slice is logged and does not stop the remaining slices.
 */
package unnamed;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import wc.reporter.metric.processors.SessionTrackerConfiguration;

public class WebSessionAnalyzerJob extends AbstractJob {
    private static final String LOG_NAME = "JobQueueDataSessionAnalyzer";
    public static final String NAME = "Session Analyzer";

    public static class DataSlice {
        private final String key;
        private ZonedDateTime start;
        private ZonedDateTime stop;
        /**
         * Set by mergeSlices when a slice has been absorbed into another slice or duplicates one.
         * Ignored slices are left out of every later comparison and of the result.
         */
        private boolean ignored = false;

        public DataSlice(String index, ZonedDateTime start, ZonedDateTime stop) {
            this.key = index;
            this.start = start;
            this.stop = stop;
        }

        public String getKey() {
            return key;
        }

        public ZonedDateTime getStart() {
            return start;
        }

        public ZonedDateTime getStop() {
            return stop;
        }

        public boolean isIgnored() {
            return ignored;
        }

        @Override
        public String toString() {
            return "DataSlice{"
                    + "index=" + key
                    + ", start=" + start
                    + ", stop=" + stop
                    + ", ignore=" + ignored
                    + '}';
        }
    }

    private final List<DataSlice> slices = new ArrayList<>();
    private final SessionTrackerConfiguration config;

    public WebSessionAnalyzerJob() {
        this(null);
    }

    public WebSessionAnalyzerJob(SessionTrackerConfiguration config) {
        super(NAME, 1);
        setDescription("Identifying web sessions");
        this.config = config;
    }

    public void addSlice(String index, ZonedDateTime start, ZonedDateTime stop) {
        slices.add(new DataSlice(index, start, stop));
    }

    /**
     * Merge time slices of the same index. Slices separated by less than 4 hours are joined.
     *
     * @return filtered list of time slices without intersections.
     */
    public List<DataSlice> mergeSlices() {
        // Compares every active slice with every other active slice that has the same key. outer
        // is widened as inner slices are absorbed into it.
        slices.stream().filter((x) -> !x.ignored).forEach((outer) -> {
            slices.stream().filter((y) -> !y.ignored)
                    .filter((y) -> !y.equals(outer))
                    .filter((y) -> y.key.equals(outer.key))
                    .forEach((inner) -> {
                        // The flags can change during the inner pass, so both are checked again
                        // before each comparison.
                        if (outer.ignored || inner.ignored) {
                            return;
                        }

                        // For identical bounds, the inner slice is dropped and outer survives.
                        if (inner.start.isEqual(outer.start) && inner.stop.isEqual(outer.stop)) {
                            inner.ignored = true;
                            return;
                        }

                        // When inner contains outer, outer is dropped. Later inner slices then
                        // skip because outer is ignored.
                        if ((inner.start.isBefore(outer.start) || inner.start.isEqual(outer.start))
                                && (inner.stop.isAfter(outer.stop) || inner.stop.isEqual(outer.stop))) {
                            outer.ignored = true;
                            return;
                        }

                        if ((inner.stop.isBefore(outer.start) || inner.stop.isEqual(outer.start))) {
                            // toHours truncates, so a gap of 3h59m counts as 3 and is merged,
                            // while a gap of exactly 4h is not. Example: inner 06:00–08:00 and
                            // outer 10:00–12:00 give a gap of 2, so outer becomes 06:00–12:00.
                            if (Duration.between(inner.stop, outer.start).toHours() < 4) {
                                outer.start = inner.start;
                                inner.ignored = true;
                            }
                            return;
                        }
                        if ((outer.stop.isBefore(inner.start) || outer.stop.isEqual(inner.start))) {
                            if (Duration.between(outer.stop, inner.start).toHours() < 4) {
                                outer.stop = inner.stop;
                                inner.ignored = true;
                            }
                            return;
                        }
                        // Covers inner overlapping the start of outer. Outer is extended back to
                        // inner.start.
                        if ((inner.start.isBefore(outer.start) || inner.start.isEqual(outer.start))
                                && (inner.stop.isBefore(outer.stop) || inner.stop.isEqual(outer.stop))) {
                            outer.start = inner.start;
                            inner.ignored = true;
                            return;
                        }
                        // Covers inner overlapping the end of outer. Outer is extended forward to
                        // inner.stop.
                        if ((inner.start.isBefore(outer.stop) || inner.start.isEqual(outer.stop))
                                && (outer.stop.isBefore(inner.stop) || outer.stop.isEqual(inner.stop))) {
                            outer.stop = inner.stop;
                            inner.ignored = true;
                        }
                    });
        });
        // Sorted by start only. Slices with different keys are interleaved in that order.
        return slices.stream().filter((x) -> !x.ignored).sorted((a, b) -> a.getStart().compareTo(b.getStart()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean performJob() {
        mergeSlices().stream().forEach((ds) -> {
            try {
                // If the key has no metric endpoint, Optional.get throws, and the catch below logs
                // the error and moves on to the next slice.
                WebSessionIndexPopulator sip = new WebSessionIndexPopulator(
                        SessionContext.builder().setEndpoint(ServiceLocator.createMetricReporter(ds.key).get())
                                .setStart(ds.start).setStop(ds.stop).setConfig(config).setParent(this).build());
                sip.run();
            } catch (Throwable ex) {

                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(LOG_NAME, "performJob", String.format("ERROR: Unable to evaluate session for %s. %s", ds, ex));
                }
            }
        });
        // Returns true even when some slices failed.
        return true;
    }

}
