/*
 * Collects the "_source" object of each entry under hits.hits in a search response, in order; an
 * entry that is not an object or has no "_source" is skipped, and an empty list is returned if
 * either "hits" level is missing.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class HitsParser implements ResultParser {
    @Override
    public Collection<JSONObject> extractHits(JSONObject root) {
        JSONObject outerHittes = root.optJSONObject("hits");
        if(null==outerHittes) {
            return Collections.EMPTY_LIST;
        }
        JSONArray innerHits = outerHittes.optJSONArray("hits");
        if(null==innerHits) {
            return Collections.EMPTY_LIST;
        }
        // Sized for every entry, although skipped entries can leave it shorter.
        Collection<JSONObject> output = new ArrayList<>(innerHits.length());
        for (int i = 0; i < innerHits.length(); ++i) {
            JSONObject hit = innerHits.optJSONObject(i);
            if(null==hit) continue;
            JSONObject source = hit.optJSONObject("_source");
            if(null==source) continue;
            output.add(source);
        }
        return output;
    }
}
