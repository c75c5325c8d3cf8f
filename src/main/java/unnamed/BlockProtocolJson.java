/*
 * Converts protocol-block policies to and from JSON, storing each protocol in the policy's fields
 * under its name while the JSON carries numeric protocol uids. Both directions translate through
 * ProtocolManager, and any uid or name it cannot resolve is dropped without an error.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.ap.apProtocolData;
import wc.utils.policy.policyDataBlockProtocol;

public class BlockProtocolJson extends PolicyDataJson<policyDataBlockProtocol> {

    public BlockProtocolJson(DeviceAddress context) {
        super(context);
    }

    @Override
    public policyDataBlockProtocol createEmpty() {
        return new policyDataBlockProtocol();
    }

    @Override
    public policyDataBlockProtocol fromJson(JSONObject json) throws JSONException {
        policyDataBlockProtocol rv = super.fromJson(json);

        if (json.has("protocols")) {
            JSONArray protocols = json.getJSONArray("protocols");
            for (int i = 0; i < protocols.length(); i++) {
                // Each resolved uid becomes a field whose key and value are both the protocol
                // name; a missing "protocols" key leaves only the base-class fields.
                apProtocolData data = ProtocolManager.getInstance().getProtocolByUid(protocols.getInt(i));
                if (null == data) {
                    continue;
                }
                rv.addField(data.nameGet(), data.nameGet());
            }
        }

        return rv;
    }

    @Override
    public JSONObject toJson(policyDataBlockProtocol policy) throws JSONException {
        JSONObject out = super.toJson(policy);

        JSONArray protocols = new JSONArray();
        // Keys that are not strings are skipped.
        for (Object protoName : policy.fieldsGet().keySet()) {
            if (protoName instanceof String) {
                apProtocolData protoData = ProtocolManager.getInstance().getProtocolByName((String)protoName);

                if (null != protoData) {
                    protocols.put(protoData.uidGet());
                }
            }
        }

        out.put("protocols", protocols);

        return out;
    }
}
