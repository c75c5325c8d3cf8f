/*
 * Stores and reads per-ident dashboard settings as key/value data through ServiceLocator,
 * returning small JSON status strings. Both methods pick the same data scope and add the same "KV"
 * prefix, so a key written by storeSetting is read back by getSetting; for example, "layout" is
 * stored under "KVlayout".
 */
package wc.jetty.jal.cloud;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.DataRuntimeException;
import unnamed.DeviceAddress;

import wc.utils.logging.logging;

public class UserDashboardCustomization extends AbstractCloudBase {
    private static final String CURRENT_CLASS_NAME = "UserDashboardCustomization";
    public static final String UNIQUE_KEY_PREFIX = "KV";

    public UserDashboardCustomization(String ident) {
        super(ident);
    }

    public String storeSetting(String uniqueKey, String value) throws JSONException {
        JSONObject jsonResult = new JSONObject();

        try {
            // The scope is WAVECREST_DATA only when the ident equals DeviceAddress.zeroSerial;
            // every other ident uses CUSTOMER_DATA.
            ServiceLocator.DataScope config = getIdent().equals(DeviceAddress.zeroSerial) ? ServiceLocator.DataScope.WAVECREST_DATA : ServiceLocator.DataScope.CUSTOMER_DATA;
            ServiceLocator.setDataValue(getIdent(), config, UNIQUE_KEY_PREFIX + uniqueKey, value);
            jsonResult.put("success", "1");
        } catch (DataRuntimeException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "storeSetting", "Exception setting user setting(" + uniqueKey + "): " + ex.getMessage());
            }
            jsonResult.put("error", "1");
        }

        return jsonResult.toString();
    }

    public String getSetting(String uniqueKey) throws JSONException {
        JSONObject jsonResult = new JSONObject();

        try {
            ServiceLocator.DataScope config = getIdent().equals(DeviceAddress.zeroSerial) ? ServiceLocator.DataScope.WAVECREST_DATA : ServiceLocator.DataScope.CUSTOMER_DATA;
            String value = ServiceLocator.getDataValue(getIdent(), config, UNIQUE_KEY_PREFIX + uniqueKey);
            // If getDataValue returns null, org.json drops the key, so the result has "success"
            // but no "setting" entry.
            jsonResult.put("setting", value);
            jsonResult.put("success", "1");
        } catch (DataRuntimeException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getSetting", "Exception getting user setting(" + uniqueKey + "): " + ex.getMessage());
            }
            jsonResult.put("error", "1");
        }

        return jsonResult.toString();
    }
}
