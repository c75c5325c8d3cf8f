/*
 * A root data point plus entries keyed by display name and kept in insertion order, so that
 * transform and toString walk them in the order they were added.
 */
package unnamed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class Series {
    private final static String searchResultsTypeName = "SearchResults";
    private final DataPoint root;
    private final Map<String, DataPoint> entriesByKey = new LinkedHashMap<>();

    public Series(DataPoint root) {
        this.root = root;
    }

    public DataPoint getRoot() {
        return root;
    }
    /**
     * The key is the label if one is set, and the name otherwise. Adding a second entry with the
     * same display name replaces the first but keeps the first one's position.
     */
    public void addEntry(DataPoint entry) {
        entriesByKey.put(entry.getDisplayName(), entry);
    }
    public Optional<DataPoint> findEntry(String key) {
        return Optional.ofNullable(entriesByKey.get(key));
    }
    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<DataPoint> getEntries() {
        return entriesByKey.values();
    }

    public Series transform(DataPoint.Scaler scaler) {
        Series output = new Series(root.transform(scaler));
        entriesByKey.values().stream().forEachOrdered(e-> output.addEntry(e.transform(scaler)));
        return output;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append(root.toString()).append("\n");
        entriesByKey.values().stream().forEachOrdered(e-> result.append("\t\t").append(e).append("\n"));
        return result.toString();
    }
}
