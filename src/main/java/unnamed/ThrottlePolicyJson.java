/*
 * Converts throttle policies to and from JSON. Each policy has a header of name, threshold, status
 * and notification, plus a "caps" array whose entries hold a uid, a limit and a "data" list of gid
 * objects. An optional LabelResolver, set fluently, adds a "label" next to each gid on output
 * only; fromJson reads gids and ignores labels, so output with labels can still be read back.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.proxy.throttle.throttlePolicy;

public class ThrottlePolicyJson implements JsonSerializer2<throttlePolicy> {

    private static final String TAG = "ThrottlePolicySerialization";

    private LabelResolver labelResolver = null;

    public ThrottlePolicyJson withLabelResolver(LabelResolver labelResolver) {
        this.labelResolver = labelResolver;
        return this;
    }

    @Override
    public throttlePolicy fromJson(JSONObject json) throws JSONException {
        // All four header keys and "caps" are required; a missing one throws JSONException before
        // any cap is read.
        throttlePolicy newTp = new throttlePolicy(json.getString("name"), json.getInt("threshold"), json.getBoolean("status"), json.getBoolean("notification"));

        JSONArray caps = json.getJSONArray("caps");

        for (int i = 0; i < caps.length(); i++) {
            JSONObject cap = caps.getJSONObject(i);

            // A cap without "data" gets an empty set, and repeated gids collapse into one entry
            // because the set is a HashSet.
            Set<Long> data = new HashSet<>();

            if (cap.has("data")) {
                JSONArray gids = cap.getJSONArray("data");
                for (int x = 0; x < gids.length(); x++) {
                    data.add(gids.getJSONObject(x).getLong("gid"));
                }
            }

            newTp.addCap(cap.getInt("uid"), cap.getInt("limit"), data);
        }

        return newTp;
    }

    @Override
    public JSONObject toJson(throttlePolicy tp) throws JSONException {
        JSONObject out = new JSONObject();

        out.put("name", tp.getName());
        out.put("threshold", tp.getThreshold());
        out.put("notification", tp.isNotification());
        out.put("status", tp.isStatus());

        JSONArray jsonCaps = new JSONArray();

        for (final ThrottleCap cap : tp.getCaps()) {
            JSONObject capJson = new JSONObject();
            capJson.put("limit", cap.getLimit());
            capJson.put("uid", cap.getUid());

            JSONArray capData = new JSONArray();

            for (Long gid : cap.getDomains()) {
                JSONObject datum = new JSONObject();
                datum.put("gid", gid);

                // Without a resolver no "label" key is written at all.
                if (this.labelResolver != null) {
                    datum.put("label", labelResolver.resolve(gid));
                }

                capData.put(datum);
            }

            capJson.put("data", capData);
            jsonCaps.put(capJson);
        }

        out.put("caps", jsonCaps);

        return out;
    }

    /**
     * The index is ignored in both directions.
     */
    @Override
    public throttlePolicy fromJsonAt(JSONObject json, long index) throws JSONException {
        return fromJson(json);
    }

    @Override
    public JSONObject toJsonAt(throttlePolicy tp, long index) throws JSONException {
        return toJson(tp);
    }
}
