/*
 * Contract for pulling a collection of JSON records out of a response object.
 */
package unnamed;

import java.util.Collection;

import org.json.JSONObject;

public interface ResultParser {
    Collection<JSONObject> extractHits(JSONObject source);
}
