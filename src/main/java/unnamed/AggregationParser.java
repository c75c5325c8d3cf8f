/*
 * Turns one named aggregation in a search response into a list of flat JSON objects, one for each
 * bucket. copyBucketFields lifts nested "total*" counts or values, the first "classification" and
 * "category" sub-bucket keys, and "*_table" objects to the top level of each result. extractHits
 * then adds "totalhits" and "key" to each result. Buckets that carry a formatted date string are
 * merged by that string, with their numeric fields summed, and the list is then sorted by key. If
 * the aggregation or its buckets are missing, the result is an empty list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AggregationParser implements ResultParser {
    private final String aggregationName;

    public AggregationParser(String aggregationName) {
        this.aggregationName = aggregationName;
    }

    /**
     * Adds each numeric field of source onto the same field of target, counting a missing target
     * field as 0; non-numeric fields are skipped. For example, target {totalhits:3} and source
     * {totalhits:2, key:"x"} give totalhits 5.0, always stored as a double.
     */
    public void mergeNumbers(JSONObject target, JSONObject source) {
        source.keys().forEachRemaining( k -> {
            final String key = k.toString();
            final Object value = source.get(key);
            if(value instanceof Number) {
                target.put(key, target.optDouble(key, 0) + source.getDouble(key));
            }
        });
    }

    /**
     * Flattens one bucket into result. A "total*" object gives its doc_count, or its value if
     * there is no doc_count, and is then searched recursively, so nested totals are copied too; a
     * later key with the same name overwrites an earlier one.
     */
    private void copyBucketFields(JSONObject result, JSONObject bucket) {
        bucket.keys().forEachRemaining(o-> {
            String key = o.toString();
            if(key.startsWith("total")) {
                JSONObject total = bucket.optJSONObject(key);
                if(null != total) {
                    if(total.has("doc_count")) {
                        result.put(key, total.get("doc_count"));
                    } else if(total.has("value")) {
                        result.put(key, total.get("value"));
                    }
                    copyBucketFields(result, total);
                }
            } else if("classification".equalsIgnoreCase(key)) {
                JSONObject total = bucket.optJSONObject(key);
                if(null != total) {
                    final JSONArray buckets = total.optJSONArray("buckets");
                    // Only the first sub-bucket's key is kept; an empty or missing bucket array
                    // leaves the field unset.
                    if(buckets!=null && buckets.length() > 0) {
                        result.put("classification", buckets.getJSONObject(0).optString("key"));
                    }
                }

            } else if("category".equalsIgnoreCase(key)) {
                JSONObject total = bucket.optJSONObject(key);
                if(null != total) {
                    final JSONArray buckets = total.optJSONArray("buckets");
                    if(buckets!=null && buckets.length() > 0) {
                        result.put("category", buckets.getJSONObject(0).optString("key"));
                    }
                }

            } else if(key.endsWith("_table")) {
                JSONObject table = bucket.optJSONObject(key);
                result.put(key, table);
            }
        });
    }

    @Override
    public Collection<JSONObject> extractHits(JSONObject source) {
        JSONObject outer = source.optJSONObject("aggregations");
        if(null==outer) {
            return Collections.EMPTY_LIST;
        }
        JSONObject inner = outer.optJSONObject(aggregationName);
        if(null==inner) {
            return Collections.EMPTY_LIST;
        }
        JSONArray buckets = inner.optJSONArray("buckets");
        if(null==buckets) {
            return Collections.EMPTY_LIST;
        }
        boolean isDate = false;
        List<JSONObject> results = new ArrayList<>();

        for (int i = 0; i < buckets.length(); ++i) {
            final JSONObject bucket = buckets.optJSONObject(i);
            if(null==bucket) {
                continue;
            }
            JSONObject result = new JSONObject();
            copyBucketFields(result, bucket);
            // Written after copyBucketFields, so it replaces any "totalhits" copied from nested
            // fields; a bucket without doc_count throws JSONException here.
            result.put("totalhits", bucket.get("doc_count"));
            if (bucket.has("key_as_string")) {
                /* Buckets keyed by a formatted date: buckets sharing the same
                   key are merged by summing their numeric fields.
                */
                isDate = true;
                final String key = bucket.getString("key_as_string");

                // Linear search over the results built so far. A merged bucket adds only its
                // numeric fields, totalhits included, to the first result with that date string;
                // its other fields are dropped.
                final Optional<JSONObject> matchingResult = results.stream().filter(e-> Objects.equals(key, e.opt("key"))).findFirst();
                if(matchingResult.isPresent()) {
                    mergeNumbers(matchingResult.get(), result);
                } else {
                    result.put("key", key);
                    results.add(result);
                }



            } else {
                result.put("key", bucket.opt("key"));
                results.add(result);
            }
        }

        // Sort the dates

        if(isDate) {

            // Once any date bucket is seen, the whole list is sorted by "key" read as an int, so a
            // key that does not parse as an integer makes getInt throw.
            return results.stream()
                    .sorted((lx,rx) -> Integer.compare(lx.getInt("key"), rx.getInt("key")))
                    .collect(Collectors.toList());
        }
        return results;

    }
}
