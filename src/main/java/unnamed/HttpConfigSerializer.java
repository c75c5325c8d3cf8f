/*
 * Converts RelayPortConfig to and from a JSON object with http, https and options sections. The
 * http enabled flag maps to outbound and the http port to the inbound port, while the https
 * enabled flag maps to inbound and the https port to the outbound port. toJson uses the same
 * pairing, so a round trip keeps each value in place. The indexed variants ignore the index.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConfigSerializer implements JsonSerializer2<RelayPortConfig>
{


    @Override
    public RelayPortConfig fromJson(JSONObject json) throws JSONException
    {
        RelayPortConfig portConfig = new RelayPortConfig();

        // A null argument returns the config as constructed, with no keys read.
        if (json != null)
        {
            if (json.has("http"))
            {
                JSONObject portSteady = json.getJSONObject("http");
                // Defaults apply only when the section exists but lacks the key: an http object
                // without port sets 7999, while with no http key at all nothing is set.
                portConfig.setOutbound(portSteady.optBoolean("enabled", true));
                portConfig.setInboundPort(portSteady.optInt("port", 7999));
            }

            if (json.has("https"))
            {
                JSONObject portSecure = json.getJSONObject("https");
                portConfig.setInbound(portSecure.optBoolean("enabled", false));
                portConfig.setOutboundPort(portSecure.optInt("port", 8999));
            }

            if (json.has("options"))
            {
                JSONObject portEnable = json.getJSONObject("options");
                // forceredirect drives the config's enabled flag, and defaults to false.
                portConfig.setEnabled(portEnable.optBoolean("forceredirect", false));
            }
        }
        return portConfig;
    }

    @Override
    public JSONObject toJson(RelayPortConfig value) throws JSONException
    {
        //start with our container object
        JSONObject configObj = new JSONObject();
        //http object
        JSONObject portSteady = new JSONObject();
        portSteady.put("enabled", value.isOutbound());
        portSteady.put("port", value.getInboundPort());
        configObj.put("http", portSteady);
        //https object
        JSONObject portSecure = new JSONObject();
        portSecure.put("enabled", value.isInbound());
        portSecure.put("port", value.getOutboundPort());
        configObj.put("https", portSecure);
        //options object
        JSONObject portEnable = new JSONObject();
        portEnable.put("forceredirect", value.isEnabled());
        configObj.put("options", portEnable);

        return configObj;
    }

    @Override
    public RelayPortConfig fromJsonAt(JSONObject json, long index) throws JSONException
    {
        return fromJson(json);
    }

    @Override
    public JSONObject toJsonAt(RelayPortConfig value, long index) throws JSONException
    {
        return toJson(value);
    }
    
}
