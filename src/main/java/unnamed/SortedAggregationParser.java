/*
 * Runs the parent's bucket extraction and returns the results ordered case-insensitively by their
 * "key" string, with a missing key treated as "".
 */
package unnamed;

import java.util.Collection;
import java.util.TreeSet;

import org.json.JSONObject;

public class SortedAggregationParser extends AggregationParser {

    public SortedAggregationParser(String aggregationName) {
        super(aggregationName);
    }

    @Override
    public Collection<JSONObject> extractHits(JSONObject source) {
        // The TreeSet counts comparator-equal objects as duplicates, so results whose keys differ
        // only in case keep only the first one added.
        TreeSet<JSONObject> result = new TreeSet<JSONObject>((lhs,rhs)-> lhs.optString("key", "").compareToIgnoreCase(rhs.optString("key", "")));
        result.addAll(super.extractHits(source));
        return result;
    }
}
