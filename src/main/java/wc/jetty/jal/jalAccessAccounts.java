package wc.jetty.jal;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.ad.adManager;
import wc.utils.logging.logging;

/**
 * Handles Active Directory access accounts view
 */
 public class jalAccessAccounts {

    private static final String CURRENT_CLASS_NAME = "jalAccessAccounts";

    /**
     * Process an HTTP request to get account information from Active Directory
     * data to the user.
     *
     * @param  accountName The account to get information about
     * @return The JSON string containing a list of accounts
     */
    public final String getAccountInfoFromAd(String accountName)
    {
        // The reply is either {"success":true,"response":[...]} or {"error":...}, so callers must
        // test for the error key.
        String methodName = "getAccountInfoFromAd";
        String answer = "";

        try {
            // build the json
            JSONObject json = new JSONObject();

            // get account information from Active Directory
            Map accountInfo = adManager.getInstance().getAccountInfo(accountName);

            // A null lookup result produces an error reply with no success key.
            if (accountInfo != null) {
                // create json array to be inserted
                JSONArray jsonArray = new JSONArray();

                // All attributes go into this single object, so "response" always holds exactly
                // one element, e.g. [{"attr":["v1","v2"]}].
                JSONObject innerJsonObj = new JSONObject();

                // convert Active Directory map of collections to a json array
                Iterator it = accountInfo.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    // Keys must be Strings and values Collections. Anything else throws
                    // ClassCastException, which the JSONException handler below does not catch.
                    innerJsonObj.put((String)pairs.getKey(), new JSONArray((Collection)pairs.getValue()));
                }

                // add new json to json array
                jsonArray.put(innerJsonObj);

                // add json array to json
                json.put("success", true);
                json.put("response", jsonArray);
            } else
                json.put("error", "Unable to get data for " + accountName);

            answer = json.toString();
        } catch (JSONException e) {
            if (logging.getInstance().perrReady())
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName,
                                           "ERROR:("+e+")");
            // Uses the same error key as the lookup-failure reply, so clients handle both cases
            // alike.
            answer = "{ \"error\" : \"Exception: " + e + "\" }";
        }

        return answer;
    }

}
