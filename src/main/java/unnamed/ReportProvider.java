package unnamed;

import java.sql.SQLException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the dashboard charts: each report takes the request parameters as a string map and
 * returns the chart as a JSON object.
 */
public interface ReportProvider
{

    public JSONObject getTopUsers(Map<String, String> params) throws JSONException;

    public JSONObject getTopBandwidth(Map<String, String> params) throws JSONException;

    public JSONObject getTopGroups(Map<String, String> params) throws JSONException, SQLException;

    public JSONObject getTopCategories(Map<String, String> params) throws JSONException;

    public JSONObject getTopClassifications(Map<String, String> params) throws JSONException;

    public JSONObject getTopSites(Map<String, String> params) throws JSONException;

    public JSONObject getTrendUsers(Map<String, String> params) throws JSONException, SQLException;

    public JSONObject getTrendGroups(Map<String, String> params) throws JSONException, SQLException;

    public JSONObject getTrendCategories(Map<String, String> params) throws JSONException, SQLException;

    public JSONObject getTrendClassifications(Map<String, String> params) throws JSONException, SQLException;

    public JSONObject getTrendTraffic(Map<String, String> params) throws JSONException, SQLException;

    /**
     * The callback (a ReportBuilder.AuthContextMode) selects the drill-down used while building
     * this chart from config and params.
     */
    public JSONObject getChartData(ChartConfig config, Map<String, String> params,
            ReportBuilderCallback callback) throws JSONException, SQLException;

}
