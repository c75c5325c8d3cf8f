/*
 * Fold callback: accept is called once per JSON record, result returns what was accumulated.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public interface ResultCollector<T> {
    public T result();
    public void accept(JSONObject t) throws JSONException;
}
