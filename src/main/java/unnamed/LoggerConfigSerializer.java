/*
 * Converts LoggerConfig to and from a flat JSON object. fromJson gives every absent key except
 * loggerEnabled a fixed default, so for those fields the result does not depend on how a new
 * LoggerConfig starts. toJson writes all seven keys back, and the indexed variants ignore the
 * index.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggerConfigSerializer implements JsonSerializer2<LoggerConfig>
{

    @Override
    public LoggerConfig fromJson(JSONObject requestJSON) throws JSONException
    {
        LoggerConfig newConfig = new LoggerConfig();
        
        // An absent loggerEnabled leaves the enabled flag as a new LoggerConfig has it.
        if (requestJSON.has("loggerEnabled")) newConfig.setEnabled(requestJSON.getBoolean("loggerEnabled"));

        if (requestJSON.has("loggerType")) newConfig.setType(requestJSON.getString("loggerType"));
        else newConfig.setType("local");

        if (requestJSON.has("localLoggingLocation")) newConfig.setLogFile(requestJSON.getString("localLoggingLocation"));
        else newConfig.setLogFile("");
        
        if (requestJSON.has("loggerFirewallEnabled")) newConfig.setRemoteEnabled(requestJSON.getBoolean("loggerFirewallEnabled"));
        else newConfig.setRemoteEnabled(false);

        // loggerHost is stored through setFilter and loggerFilter through setProfile; toJson reads
        // them back in the same pairing.
        if (requestJSON.has("loggerHost")) newConfig.setFilter(requestJSON.getString("loggerHost"));
        else newConfig.setFilter("");
        
        if (requestJSON.has("loggerFilter")) newConfig.setProfile(requestJSON.getString("loggerFilter"));
        else newConfig.setProfile("");
        
        //the daemon port
        if (requestJSON.has("loggerDaemonPort")) newConfig.setPort(requestJSON.getInt("loggerDaemonPort"));
        else newConfig.setPort(-1);
        
        // A missing daemon port is stored as -1, and toJson writes that -1 back unchanged.
        return newConfig;
    }

    @Override
    public JSONObject toJson(LoggerConfig config) throws JSONException
    {
        JSONObject responseObject = new JSONObject();
        
        responseObject.put("loggerEnabled", config.isEnabled());
        responseObject.put("loggerType", config.getType());
        responseObject.put("localLoggingLocation", config.getLogFile());
        responseObject.put("loggerFirewallEnabled", config.isRemoteEnabled());
        
        responseObject.put("loggerHost", config.getFilter());
        responseObject.put("loggerFilter", config.getProfile());
        responseObject.put("loggerDaemonPort",config.getPort());

        return responseObject;
    }

    @Override
    public LoggerConfig fromJsonAt(JSONObject json, long index) throws JSONException
    {
        return fromJson(json);
    }

    @Override
    public JSONObject toJsonAt(LoggerConfig value, long index) throws JSONException
    {
        return toJson(value);
    }
    
}
