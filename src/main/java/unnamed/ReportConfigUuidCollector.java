/*
 * Gathers the reportConfigUuid of each record that has one, in the order the records arrive;
 * result returns the live list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportConfigUuidCollector implements ResultCollector<List<String>> {
    private final List<String> configUuids = new ArrayList<>();
    
    @Override
    public List<String> result() {
        return configUuids;
    }

    @Override
    public void accept(JSONObject t) throws JSONException {
        if (t.has("reportConfigUuid")) {
            // Duplicates are kept, one entry per matching record.
            configUuids.add(t.getString("reportConfigUuid"));
        }
    }
    
}
