package unnamed;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns an aggregation response into chart entries. Aggregations are dispatched by name:
 * "categories", names ending in "_table", and "nogroup". Any other aggregation is ignored.
 */
public class DashboardChartParser {
    private static final String LOG_TAG = "DashboardChartParser";

    /**
     * Parses a query response for a DashboardChart query.
     *
     * @param query
     * The query that was run for this response.  Contains information about the format of the results.
     * @param data
     * The response data to parse.
     *
     * @return
     * An entity object that represents the parsed query results.
     */
    public DataSet parse(DashboardChartConfig query, String data) {
        final DataSet result = new DataSet();

        // hits.total.value must be present. A count of zero returns an empty result without
        // reading aggregations, so aggregations may be absent then.
        final JSONObject originalResultsArray = new JSONObject(data);
        final JSONObject hits = originalResultsArray.getJSONObject("hits");
        final JSONObject totalHits = hits.getJSONObject("total");
        int queryHits = totalHits.getInt("value");

        if (queryHits == 0) {
            return result;
        }

        // Group and subgroup limits apply only to TOP charts. Every other type keeps all buckets.
        int groups = (query.getType() == DashboardChartConfig.ChartType.TOP) ? query.getGroupingSize() : Integer.MAX_VALUE;
        int subgroups = (query.getType() == DashboardChartConfig.ChartType.TOP) ? query.getSubgroupingSize() : Integer.MAX_VALUE;


        JSONObject aggs = originalResultsArray.getJSONObject("aggregations");
        Iterator<String> aggKeys = aggs.keys();

        while (aggKeys.hasNext()) {
            String aggName = aggKeys.next();
            if ("categories".equals(aggName)) {
                JSONObject category = aggs.getJSONObject(aggName);
                JSONArray buckets = category.getJSONArray("buckets");
                for (int i = 0; i < buckets.length(); i++) {
                    JSONObject bucket = buckets.getJSONObject(i);
                    Categories.Category cat = new Categories.Category();
                    cat.setName(bucket.getString("key"));
                    // Only the first classification bucket is used. An empty classifications array
                    // throws JSONException.
                    cat.setClassification(bucket.getJSONObject("classifications").getJSONArray("buckets").getJSONObject(0).getString("key"));
                    result.addMetric(cat);
                }
            } else if (aggName.endsWith("_table")) {
                JSONObject event = aggs.getJSONObject(aggName);
                JSONArray buckets = event.getJSONArray("buckets");
                for (int i = 0; i < buckets.length() && i < groups; i++) {
                    JSONObject firstBucket = buckets.getJSONObject(i);
                    DataPoint entry1 = parseBucket(query.getMetric(), firstBucket);
                    final Series breakdown = new Series(entry1);
                    // A breakdown is read only for subgrouped or TREND queries whose bucket
                    // actually has one. Otherwise the series holds just its root entry.
                    if ((query.getSubgrouping().isPresent() || query.getType() == DashboardChartConfig.ChartType.TREND)
                            && firstBucket.has("breakdown")) {
                        JSONArray visitBuckets = firstBucket.getJSONObject("breakdown").getJSONArray("buckets");
                        for (int j = 0; j < visitBuckets.length() && j < subgroups; j++) {
                            JSONObject bucket = visitBuckets.getJSONObject(j);
                            DataPoint breakdownEntry = parseBucket(query.getMetric(), bucket);
                            breakdown.addEntry(breakdownEntry);
                        }
                    }
                    result.addSearchResult(breakdown);
                }
            } else if (aggName.equals("nogroup")) {
                final DataPoint entry = new DataPoint("Enterprise");
                final Series series = new Series(entry);

                JSONObject event = aggs.getJSONObject(aggName);
                JSONArray buckets = event.getJSONArray("buckets");
                // The root value is the sum of all bucket values. For HITSVISITS it is cut to a
                // long, so 2.0 + 3.0 gives 5 rather than 5.0.
                Double total = 0.0;
                for (int j = 0; j < buckets.length(); j++) {
                    JSONObject bucket = buckets.getJSONObject(j);
                    DataPoint sentry = parseBucket(query.getMetric(), bucket);
                    total += sentry.getValue().doubleValue();
                    series.addEntry(sentry);
                }
                Number value = (query.getMetric() != DashboardChartConfig.Metric.HITSVISITS) ? total : total.longValue();
                series.getRoot().setValue(value);
                result.addSearchResult(series);
            }
        }
        return result;
    }

    /**
     * Parses a json bucket object into a search entry.
     *
     * @param metric
     * The metric being represented by the value in the bucket.
     * @param bucket
     * The json object that represents the aggregation bucket.
     *
     * @return
     * A search result entry containing the parsed values for the bucket.
     */
    private DataPoint parseBucket(DashboardChartConfig.Metric metric, JSONObject bucket) {
        // key is required (a date histogram's key is a number). key_as_string, when present, only
        // sets the label.
        DataPoint entry = new DataPoint(String.valueOf(bucket.get("key")));
        if (bucket.has("key_as_string")) {
            entry.setLabel(bucket.getString("key_as_string"));
        }

        Number value;
        // totalvalue.value is used when present: as a long for HITSVISITS and as a double
        // otherwise. Without it, the bucket's doc_count is the value.
        if (bucket.has("totalvalue")) {
            if (DashboardChartConfig.Metric.HITSVISITS != metric) {
                value = bucket.getJSONObject("totalvalue").getDouble("value");
            } else {
                value = bucket.getJSONObject("totalvalue").getLong("value");
            }
        } else {
            value = bucket.getLong("doc_count");
        }
        entry.setValue(value);
        return entry;
    }
}
