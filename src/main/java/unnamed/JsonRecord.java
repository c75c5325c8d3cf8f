package unnamed;

import org.json.JSONObject;

/**
 * A list entry whose tags are the fields of a JSON object. A tag that is missing reads as 0, "" or
 * false.
 */
public class JsonRecord implements ListEntry<JSONObject> {
    private final JSONObject json;

    public JsonRecord(JSONObject json) {
        this.json = json;
    }

    @Override
    public JSONObject getValue() {
        return json;
    }

    @Override
    public String getString(String name) {
        return json.optString(name);
    }

    @Override
    public int getInt(String name) {
        return json.optInt(name);
    }

    @Override
    public double getDouble(String name) {
        return json.optDouble(name, 0);
    }

    @Override
    public boolean getBoolean(String name) {
        return json.optBoolean(name);
    }

    @Override
    public boolean hasFlag(String name) {
        return json.has(name) && json.optBoolean(name);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
