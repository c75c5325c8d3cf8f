package unnamed;

import java.sql.SQLException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * builds a report for web appliance reporting 
 */
public interface ReportBuilder
{

    /**
     * Each report takes request parameters as a string map and returns a JSON object. Reports that
     * declare SQLException can propagate it to the caller.
     */
    public JSONObject reportLogfile(Map<String, String> params) throws JSONException;

    public JSONObject reportFilterPlugin(Map<String, String> params) throws JSONException;

    public JSONObject reportCategory(Map<String, String> params) throws JSONException;

    public JSONObject reportDatabase(Map<String, String> params) throws JSONException, SQLException;

    public JSONObject reportProtocol(Map<String, String> params) throws JSONException;

    public JSONObject reportJobqueueStatus(Map<String, String> params) throws JSONException;

    public JSONObject reportJobqueue(Map<String, String> params) throws JSONException, SQLException;

    public JSONObject reportAutoLogfileSync(Map<String, String> params) throws JSONException, SQLException;

    public JSONObject reportBackupTime(Map<String, String> params) throws JSONException, SQLException;

    public JSONObject reportCategoryJobqueue(Map<String, String> params) throws JSONException, SQLException;

    public JSONObject reportEmailTest(Map<String, String> params) throws JSONException, SQLException;

    /**
     * authCheck selects the ChartBuilderBase.AuthContextMode used while building this chart from
     * config and params.
     */
    public JSONObject buildChart(ChartConfig config, Map<String, String> params,
            ChartBuilderBase.AuthContextMode authCheck) throws JSONException, SQLException;

}
