package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public interface MetricSource
{

    public void record(ProxyContext context);

    public JSONObject toJson() throws JSONException;

    /**
     * Same shape as toJson, narrowed by a month and a filter string.
     */
    public JSONObject toJsonFiltered(int month, String filter) throws JSONException;

    public double getValue();

}
