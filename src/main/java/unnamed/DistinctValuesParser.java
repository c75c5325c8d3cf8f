package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the distinct field values of a query response.
 */
public class DistinctValuesParser {
    private static final String LOG_TAG = "DistinctValuesParser";

    /**
     * Parses the JSON response from the server.
     *
     * @param response
     * The JSON query response.
     *
     * @return
     * A map of the fields to the number of records containing the field. Empty or partial when the
     * JSON is unparseable or missing required values.
     */
    public Map<String, Long> parse(String response) {
        final Map<String, Long> distinctFields = new HashMap<>();
        try {
            final JSONObject jsonResponse = new JSONObject(response);

            if (jsonResponse.has("aggregations")) {
                // A missing distinct_fields or buckets gives null and a NullPointerException,
                // which is caught below and leaves the map empty. A repeated key keeps the last
                // doc_count.
                JSONArray ja = jsonResponse.getJSONObject("aggregations").optJSONObject("distinct_fields").optJSONArray("buckets");
                for (int i = 0; i < ja.length(); i++) {
                    distinctFields.put(
                            ja.getJSONObject(i).getString("key"),
                            ja.getJSONObject(i).getLong("doc_count")
                    );
                }
            }
        } catch (JSONException | NullPointerException ex) {
            // Entries put before a failure stay in the returned map.
            if (AuditLog.getLogger().isErrorEnabled()) {
                AuditLog.getLogger().error(LOG_TAG, "parseQueryResponse",
                        String.format("ERROR: Parsing response query \"%s\". %s", response, ex));
                AuditLog.getLogger().logThrowable(LOG_TAG, "parseQueryResponse", ex);
            }
        }

        return distinctFields;
    }
}
