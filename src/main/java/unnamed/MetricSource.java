package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public interface MetricSource
{

    public void record(RequestTiming context);

    public JSONObject toJson() throws JSONException;

    /**
     * The time series of one metric, at most maxSize points per window.
     */
    public JSONObject toSeriesJson(String metric, int maxSize) throws JSONException;

    public double averageCompleteRequest();

}
