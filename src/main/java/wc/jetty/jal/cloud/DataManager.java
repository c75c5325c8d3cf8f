/*
 * Reads and writes per-customer retention settings, log file deletion on or off plus its age limit
 * and a dashboard time limit, stored as customer data under the instance's ident, and queues log
 * file deletion jobs. Limits are ISO-8601 periods that are validated with Period.parse before they
 * are stored, so only parsable text is saved; reads fall back to P2Y and P3M. The static methods
 * serve JSON requests. Each one parses the request, rejects a missing customer, applies the change
 * locally and then, when this array has secondaries, forwards the raw request JSON to them, and
 * replies with a JSON string holding "success" or "error".
 */
package wc.jetty.jal.cloud;

import java.time.Period;
import java.time.format.DateTimeParseException;

import org.json.JSONObject;

import unnamed.LogFilesDeleteJob;
import unnamed.RemoteLogManager;
import unnamed.ServiceLocator;

import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;

public class DataManager extends AbstractCloudBase
{

    private static final String CURRENT_CLASS_NAME = "DataManager";
    /**
     * Recorded as the owner of any delete job this instance queues.
     */
    private final String currentUsername;

    public DataManager(String ident, String username)
    {
        super(ident);
        this.currentUsername = username;
    }


    public boolean isLogFileDeleteEnabled()
    {
        return ServiceLocator.getDataBooleanOr(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "KV_LOG_FILE_DELETE_ENABLED", false);
    }

    public void setLogFileDeleteEnabled(boolean enabled)
    {
        ServiceLocator.setDataBoolean(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "KV_LOG_FILE_DELETE_ENABLED", enabled);
    }

    public void setLogFileDeleteLimit(String isoPeriod) throws DateTimeParseException
    {
        // The result is discarded; the call only makes invalid text throw before anything is
        // stored.
        Period.parse(isoPeriod);
        ServiceLocator.setDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "KV_LOG_FILE_DELETE_LIMIT", isoPeriod);
    }

    public String getLogFileDeleteLimit()
    {
        return ServiceLocator.getDataValueOr(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "KV_LOG_FILE_DELETE_LIMIT", "P2Y");
    }

    public void setDashboardTimeLimit(String isoPeriod) throws DateTimeParseException
    {
        Period.parse(isoPeriod);
        ServiceLocator.setDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "KV_REPORTING_DASHBOARD_TIME_LIMIT", isoPeriod);
    }

    public String getDashboardTimeLimit()
    {
        return ServiceLocator.getDataValueOr(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA,
                "KV_REPORTING_DASHBOARD_TIME_LIMIT", "P3M");
    }

    /**
     * Re-reads the stored limit, queues a LogFilesDeleteJob owned by the current user, and reports
     * the status code that enqueue returns. A stored limit that does not parse gives an "error"
     * reply and queues nothing.
     */
    public String runDeleteJob()
    {
        JSONObject jsonResp = new JSONObject();

        try
        {
            Period limit = Period.parse(getLogFileDeleteLimit());
            LogFilesDeleteJob delJob = new LogFilesDeleteJob(getIdent(), limit);
            delJob.setOwner(currentUsername);
            int queueStatus = jobQueue.getInstance().enqueue(delJob, true);
            jsonResp.put("queueStatus", queueStatus);
            jsonResp.put("success", true);
        }
        catch(DateTimeParseException dtpe)
        {
            jsonResp.put("error", String.format("Unable to parse limit from \"%s\". %s", getLogFileDeleteLimit(), dtpe));
        }

        return jsonResp.toString();
    }

    public static String setLogFileDeleteSettings(String requestJSON)
    {
        JSONObject jsonResp = new JSONObject();
        // Malformed request JSON throws JSONException here, outside the try, so it reaches the
        // caller instead of becoming an "error" reply.
        JSONObject jsonRequest = new JSONObject(requestJSON);

        try
        {
            if(jsonRequest.optString("customer", "").isEmpty())
            {
                jsonResp.put("error", "Customer not passed in");
                return jsonResp.toString();
            }

            DataManager dman = new DataManager(jsonRequest.getString("customer"), jsonRequest.optString("current_username"));
            // The enabled flag is stored before the limit is validated, so a bad limit leaves the
            // new flag saved locally while the error is returned and nothing is forwarded to
            // secondaries.
            dman.setLogFileDeleteEnabled(jsonRequest.optBoolean("deloption", false));
            dman.setLogFileDeleteLimit(jsonRequest.optString("limit", ""));

            if(array.getInstance().hasSecondaries())
            {
                RemoteLogManager remLog = new RemoteLogManager();
                // Secondaries get the original request text rather than the parsed values.
                remLog.sendLogFileDeleteSettings(array.getInstance().arraysCommGet(), requestJSON);
            }

            jsonResp.put("success", true);
        }
        catch(DateTimeParseException dtpe)
        {
            jsonResp.put("error", String.format("Unable to parse limit from \"%s\". %s", requestJSON, dtpe));
        }

        return jsonResp.toString();
    }

    public static String getLogFileDeleteSettings(String customer)
    {
        DataManager dman = new DataManager(customer, "");
        JSONObject jsonResp = new JSONObject();
        // deloption is sent as the string "true" or "false", not as a JSON boolean.
        jsonResp.put("deloption", Boolean.toString(dman.isLogFileDeleteEnabled()));
        jsonResp.put("limit", dman.getLogFileDeleteLimit());
        jsonResp.put("success", true);

        return jsonResp.toString();
    }

    public static String runLogFileDeleteJob(String requestJSON)
    {
        JSONObject jsonRequest = new JSONObject(requestJSON);

        if(jsonRequest.optString("customer", "").isEmpty())
        {
            JSONObject jsonResp = new JSONObject();
            jsonResp.put("error", "Customer not passed in");
            return jsonResp.toString();
        }

        DataManager dman = new DataManager(jsonRequest.getString("customer"), jsonRequest.optString("current_username"));
        String response = dman.runDeleteJob();

        // Forwarding happens whether or not the local job was queued, and the reply reflects only
        // the local result.
        if(array.getInstance().hasSecondaries())
        {
            RemoteLogManager remLog = new RemoteLogManager();
            remLog.sendRunLogFileDeleteJob(array.getInstance().arraysCommGet(), requestJSON);
        }

        return response;
    }

    public static String setDashboardLimit(String requestJSON)
    {
        JSONObject jsonResp = new JSONObject();
        JSONObject jsonRequest = new JSONObject(requestJSON);

        try
        {
            if(jsonRequest.optString("customer", "").isEmpty())
            {
                jsonResp.put("error", "Customer not passed in");
                return jsonResp.toString();
            }

            DataManager dman = new DataManager(jsonRequest.getString("customer"), jsonRequest.optString("current_username"));
            // An empty or missing "limit" fails Period.parse and gives an "error" reply; nothing
            // is stored or forwarded.
            dman.setDashboardTimeLimit(jsonRequest.optString("limit", ""));

            if(array.getInstance().hasSecondaries())
            {
                RemoteLogManager remLog = new RemoteLogManager();
                remLog.sendDashboardLimit(array.getInstance().arraysCommGet(), requestJSON);
            }

            jsonResp.put("success", true);
        }
        catch(DateTimeParseException dtpe)
        {
            jsonResp.put("error", String.format("Unable to parse limit from \"%s\". %s", requestJSON, dtpe));
        }

        return jsonResp.toString();
    }

    public static String getDashboardLimit(String customer)
    {
        DataManager dman = new DataManager(customer, "");
        JSONObject jsonResp = new JSONObject();
        jsonResp.put("limit", dman.getDashboardTimeLimit());
        jsonResp.put("success", true);

        return jsonResp.toString();
    }
}
