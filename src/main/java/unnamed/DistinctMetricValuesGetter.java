package unnamed;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Queries distinct values of a date range from the metric server.
 */
public class DistinctMetricValuesGetter implements Callable<Collection<DistinctMetricValuesGetter.DistinctValue>> {

    private static final String tag = "DistinctMetricValuesGetterCallableImpl";
    private final String clusterName;

    public static final class DistinctValue {
        private final String value;
        private final String key;
        /**
         * Always set from a primitive long by both constructors, so it is never null.
         */
        private final Long docCount;
        /**
         * The three-argument constructor leaves this false. call() sets it explicitly for every
         * value it builds.
         */
        private boolean selectable = false;

        public DistinctValue(String value, String key, boolean selectable, long docCount) {
            this.value = value;
            this.key = key;
            this.selectable = selectable;
            this.docCount = docCount;
        }

        public DistinctValue(String value, String key, long docCount) {
            this.value = value;
            this.key = key;
            this.docCount = docCount;
        }

        public String value() {
            return value;
        }

        public String key() {
            return key;
        }

        public boolean isSelectable() {
            return selectable;
        }

        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        public Long docCount() {
            return docCount;
        }

        @Override
        public String toString() {
            return "DistinctValue{" +
                    "value=" + value +
                    ", key=" + key +
                    ", docCount=" + docCount +
                    ", selectable=" + selectable +
                    '}';
        }
    }

    private Optional<String> clusterOverride = Optional.empty();
    private final String field;
    private Map<String, String> displayNames = new HashMap<>();
    /**
     * Both default bounds are computed when the object is built, not when call() runs. For
     * example, an object built now covers two years back to two years ahead, four years in all.
     */
    private ZonedDateTime fromDate = ZonedDateTime.now().minusYears(2);
    private ZonedDateTime toDate = ZonedDateTime.now().plusYears(2);
    private Optional<ZonedDateTime> selectableFrom = Optional.empty();
    private Optional<ZonedDateTime> selectableTo = Optional.empty();
    private Optional<Collection<String>> indices = Optional.empty();
    private boolean includeTop = false;
    /**
     * Applied to both the main and the selectable query.
     */
    private int size = 10000;

    public DistinctMetricValuesGetter(String clusterId, String field) {
        this.clusterName = clusterId;
        this.field = field;
    }

    public DistinctMetricValuesGetter withClusterOverride(Optional<String> clusterOverride) {
        this.clusterOverride = clusterOverride;
        return this;
    }

    public DistinctMetricValuesGetter withIndices(Optional<Collection<String>> indices) {
        this.indices = indices;
        return this;
    }

    public DistinctMetricValuesGetter withDisplayNames(Map<String, String> displayNames) {
        this.displayNames = displayNames;
        return this;
    }

    public DistinctMetricValuesGetter withSize(int size) {
        this.size = size;
        return this;
    }

    public DistinctMetricValuesGetter withDateRange(ZonedDateTime fromDate, ZonedDateTime toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        return this;
    }

    /**
     * Both bounds must be present for a second query to run. If only one is given, it is ignored
     * and every value is selectable.
     */
    public DistinctMetricValuesGetter withSelectableRange(Optional<ZonedDateTime> selectableFrom, Optional<ZonedDateTime> selectableTo) {
        this.selectableFrom = selectableFrom;
        this.selectableTo = selectableTo;
        return this;
    }

    public DistinctMetricValuesGetter withIncludeTop(boolean includeTop) {
        this.includeTop = includeTop;
        return this;
    }

    @Override
    public Collection<DistinctValue> call() throws Exception {
        final String methodName = "call";

        Optional<MetricServerConfiguration> cfg = ServiceLocator.buildMetricReporter(clusterOverride, clusterName);
        if ( ! cfg.isPresent()) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(tag, methodName, String.format("No metric server configuration to check data from."));
            }
            // A missing config throws here. Server and JSON errors below instead yield an empty
            // result.
            throw new Exception("No metric server configuration");
        }

        EsClient client = new EsClient(cfg);

        try {
            if (AppLogger.get().isInfoEnabled()) {
                AppLogger.get().info(tag, methodName, String.format("Getting distinct values for %s from %s to %s", field, fromDate.format(DateTimeFormatter.ISO_DATE), toDate.format(DateTimeFormatter.ISO_DATE)));
            }

            DashboardQuery qry = new DistinctValuesQuery(field, fromDate, toDate);
            qry.setSampleSize(size);

            // The index filter applies to both the main query and the selectable query.
            indices.ifPresent(qry::filterGroups);

            if (AppLogger.get().isDebugEnabled()) {
                AppLogger.get().debug(tag, methodName, String.format("Running Query:" + qry.getBody()));
            }

            DistinctValuesParser aggParser = new DistinctValuesParser();
            Map<String, Long> distinctValues = aggParser.parse(client.execute(qry));

            final Collection<String> selectables = new HashSet<>();
            if (selectableFrom.isPresent() && selectableTo.isPresent()) {

                if (AppLogger.get().isInfoEnabled()) {
                    AppLogger.get().info(tag, methodName, String.format("Getting selectable distinct values for %s from %s to %s",
                            field,
                            selectableFrom.get().format(DateTimeFormatter.ISO_DATE),
                            selectableTo.get().format(DateTimeFormatter.ISO_DATE)));
                }

                DistinctValuesQuery selectableQry = new DistinctValuesQuery(field, selectableFrom.get(), selectableTo.get());
                selectableQry.setSampleSize(size);
                indices.ifPresent(selectableQry::filterGroups);

                if (AppLogger.get().isDebugEnabled()) {
                    AppLogger.get().debug(tag, methodName, String.format("Running Selectable Query:" + selectableQry.getBody()));
                }

                selectables.addAll(aggParser.parse(client.execute(selectableQry)).keySet());
            } else {
                // With no complete selectable range, every distinct value is selectable.
                selectables.addAll(distinctValues.keySet());
            }

            // The capacity does not count the optional leading "Top" entry.
            List<DistinctValue> values = new ArrayList<>(distinctValues.size());

            if (includeTop) {
                // Always first in the list. It has an empty value, a count of 0, is always
                // selectable, and its label comes from the field's display name or the field
                // itself.
                values.add(new DistinctValue("", "Top " + (this.displayNames.getOrDefault(field, field)), true, 0L));
            }

            // Order follows the parser's map. No sorting happens here.
            distinctValues.entrySet().stream()
                    .map((entries) -> {
                        String key  = entries.getKey();
                        // When no display name exists, the raw key is shown.
                        DistinctValue distinctValue = new DistinctValue(key, displayNames.getOrDefault(key, key), entries.getValue().longValue());
                        // Values found only by the selectable query are never added. They only
                        // mark matching values from the main range.
                        distinctValue.setSelectable(selectables.contains(key));
                        return distinctValue;
                    })
                    .forEachOrdered(values::add);

            return values;
        } catch (EsException | JSONException ex) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(tag, methodName, String.format("ERROR: Unable to query distinct values for es server. " + ex));
            }
        }

        return Collections.emptySet();
    }
}
