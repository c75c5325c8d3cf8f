/*
 * Converts block policies to and from JSON on top of the shared PolicyDataJson handling of id,
 * uid, fields, users and groups. fromJson first lets the base class fill the policy, then adds the
 * optional block keys to it. toJson works the same way in reverse and always writes the allowed
 * and blocked URL lists, the video list and blockOrAllow. When the "pretty_categories" option is
 * "true", the flat "fields" key/value list is replaced by a "categories" array of objects carrying
 * id, filterid and coach, so both directions must run with the same option setting.
 */
package unnamed;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.policy.policyDataBlock;
import wc.utils.policy.PolicyAction;

/**
 * Converter used to serialize {@link policyDataBlock} objects
 */
public class BlockJson extends PolicyDataJson<policyDataBlock> {

    public BlockJson(DeviceAddress context) {
        super(context);
    }

    @Override
    public policyDataBlock createEmpty() {
        // Unlike the block-content converter, the empty policy here is built with this converter's
        // device context.
        return new policyDataBlock(context);
    }

    @Override
    public policyDataBlock fromJson(JSONObject json) throws JSONException {

        policyDataBlock policy = super.fromJson(json);

        // parseBoolean yields false for a missing option, so only a value of "true" (any case)
        // enables this path; without a "categories" key the fields read by the base class stay as
        // they are.
        if (Boolean.TRUE.equals(Boolean.parseBoolean(options.get("pretty_categories")))
                && json.has("categories")) {

            // Drops the fields the base class read from "fields", so "categories" becomes the only
            // source of field entries.
            policy.fieldsReset();

            JSONArray fields = json.getJSONArray("categories");

            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);

                // Entries without "id" are skipped. "filterid" and "coach" are independent, so an
                // id can be coached without a filter id. An empty filter id is left to the caller
                // (the console stores it with the "No Filter" filter).
                if (field.has("id")) {

                    // The toString check lets an empty-string filterid skip addField, and any
                    // other value is read with getLong. Example:
                    // {"id":5,"filterid":12,"coach":true} gives addField("5","12") and
                    // coachAdd("5").
                    if (field.has("filterid") && !field.get("filterid").toString().isEmpty()) {
                        policy.addField(
                                Integer.toString(field.getInt("id")),
                                Long.toString(field.getLong("filterid"))
                        );
                    }

                    if (field.has("coach") && field.getBoolean("coach")) {
                        policy.coachAdd(Integer.toString(field.getInt("id")));
                    }
                }
            }
        }

        if (json.has("blockOrAllow")) {
            policy.blockOrAllowSet(json.getString("blockOrAllow"));
        }

        if (json.has("urls")) {
            JSONArray urls = json.getJSONArray("urls");
            for (int i = 0; i < urls.length(); i++) {
                policy.urlsAdd(urls.getString(i));
            }
        }

        if (json.has("allowedurls")) {
            JSONArray urls = json.getJSONArray("allowedurls");
            for (int i = 0; i < urls.length(); i++) {
                policy.allowedUrlsAdd(urls.getString(i));
            }
        }

        if (json.has("blockedurls")) {
            JSONArray urls = json.getJSONArray("blockedurls");
            for (int i = 0; i < urls.length(); i++) {
                policy.blockedUrlsAdd(urls.getString(i));
            }
        }

        if (json.has("youtubeVideos")) {
            JSONArray urls = json.getJSONArray("youtubeVideos");
            for (int i = 0; i < urls.length(); i++) {
                policy.youtubeVideosAdd(urls.getString(i));
            }
        }

        return policy;
    }

    @Override
    public JSONObject toJson(policyDataBlock policy) throws JSONException {

        JSONObject out = super.toJson(policy);

        if (Boolean.TRUE.equals(Boolean.parseBoolean(options.get("pretty_categories")))) {

            // The categories array written below replaces the key/value "fields" list that the
            // base class produced.
            out.remove("fields");

            JSONArray categories = new JSONArray();

            for (Object j : policy.fieldsGet().entrySet()) {
                JSONObject jo = new JSONObject();

                if (j instanceof Map.Entry) {
                    Map.Entry me = (Map.Entry) j;
                    int id = Integer.valueOf((String) me.getKey());
                    // Coach is not stored in the fields map; it is derived from the filter option
                    // recorded for this id.
                    jo.put("coach", policy.getFilterOption(id) == wc.utils.policy.PolicyAction.COACH);
                    jo.put("id", id);

                    // Field values may be held as String or Integer, and both are written as a
                    // long; any other value type is written as filterid -1.
                    if (me.getValue() instanceof String) {
                        jo.put("filterid", Long.valueOf((String) me.getValue()));
                    } else if (me.getValue() instanceof Integer) {
                        jo.put("filterid", Long.valueOf((Integer) me.getValue()));
                    } else {
                        jo.put("filterid", -1);
                    }
                }
                categories.put(jo);
            }

            out.put("categories",categories);

        }

        JSONArray allowedurls = new JSONArray();
        for (String url : policy.allowedUrlsGet()) {
            allowedurls.put(url);
        }
        out.put("allowedurls",allowedurls);

        JSONArray blockedurls = new JSONArray();
        for (String url : policy.blockedUrlsGet()) {
            blockedurls.put(url);
        }
        out.put("blockedurls", blockedurls);

        JSONArray youtubeVideos = new JSONArray();
        for (String video : policy.youtubeVideosGet()) {
            youtubeVideos.put(video);
        }
        out.put("youtubeVideos", youtubeVideos);

        out.put("blockOrAllow", policy.blockOrAllowGet().toString());

        return out;
    }
}
