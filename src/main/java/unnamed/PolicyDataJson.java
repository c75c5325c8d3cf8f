/*
 * Base converter for policy objects that reads and writes the keys shared by every policy type:
 * id, uid or name, fields, users and groups. Subclasses supply createEmpty() and extend fromJson
 * and toJson by calling the base method first and adding their own keys to its result. Behaviour
 * is tuned by public flags and an options map that the Builder writes directly on the wrapped
 * converter, so build() returns that same, already configured instance.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.policy.policyData;

public abstract class PolicyDataJson<T extends policyData> implements JsonSerializer2<T>{

    public static class Builder<T extends policyData> {
        public PolicyDataJson<T> converter;

        public Builder(PolicyDataJson<T> converter) {
            this.converter = converter;
        }

        public Builder withOption(final String key, final String value) {
            this.converter.options.put(key, value);
            return this;
        }

        public Builder setResolveUserNames(boolean value) {
            this.converter.resolveUserNames = value;
            return this;
        }

        public Builder setIncludeUsers(boolean value) {
            this.converter.includeUsers = value;
            return this;
        }

        public Builder setIncludeFields(boolean value) {
            this.converter.includeFields = value;
            return this;
        }

        public PolicyDataJson<T> build() {
            return this.converter;
        }
    }

    public boolean includeUsers = true;
    public boolean resolveUserNames = false;
    public boolean includeFields = true;

    /**
     * String options read by this class and its subclasses; a missing key parses as false wherever
     * it is read as a boolean.
     */
    public Map<String, String> options = new HashMap<>();

    public DeviceAddress context;

    public PolicyDataJson(final DeviceAddress context) {
        this.context = context;
    }

    public abstract T createEmpty();

    /**
     * The index is ignored, so every element of a list converts the same way.
     */
    @Override
    public T fromJsonAt(JSONObject json, long index) throws JSONException {
        return this.fromJson(json);
    }

    @Override
    public JSONObject toJsonAt(T policy, long index) throws JSONException {
        return this.toJson(policy);
    }

    @Override
    public T fromJson(JSONObject json) throws JSONException {
        T policy = createEmpty();

        // Boolean.valueOf treats only "true" (any case) as set. Example: with uid_to_name "true",
        // {"name":"p1","id":3} gives uid "p1" and database id 3; without it the same object throws
        // JSONException because "uid" is required.
        if (Boolean.TRUE.equals(Boolean.valueOf(options.get("uid_to_name")))) {
            policy.uidSet(json.getString("name"));
        } else {
            policy.uidSet(json.getString("uid"));
        }

        policy.databaseIdSet(json.getInt("id"));

        if (this.includeFields) {
            if (json.has("fields")) {
                JSONArray fields = json.getJSONArray("fields");

                for (int i = 0; i < fields.length(); i++) {
                    JSONObject field = fields.getJSONObject(i);

                    // Each field entry needs both "key" and "value" as strings, or a JSONException
                    // ends the conversion.
                    policy.addField(field.getString("key"), field.getString("value"));
                }
            }
        }

        if (includeUsers) {

            if (json.has("users")) {
                JSONArray user = json.getJSONArray("users");

                for (int i = 0; i < user.length(); i++) {
                    // Empty user and group strings are skipped rather than added.
                    if (!user.getString(i).equalsIgnoreCase("")) {
                        policy.userAdd(user.getString(i));
                    }
                }
            }

            if (json.has("groups")) {
                JSONArray group = json.getJSONArray("groups");

                for (int i = 0; i < group.length(); i++) {
                    if (!group.getString(i).equalsIgnoreCase("")) {
                        policy.groupAdd(group.getString(i));
                    }
                }
            }
        }


        return policy;
    }

    @Override
    public JSONObject toJson(T policy) throws JSONException {
        JSONObject out = new JSONObject();

        // The output id comes from identifierGet, while fromJson stores the input id through
        // databaseIdSet.
        out.put("id", policy.identifierGet());
        if (Boolean.TRUE.equals(Boolean.valueOf(options.get("uid_to_name")))) {
            out.put("name", policy.uidGet());
        } else {
            out.put("uid", policy.uidGet());
        }

        if (includeFields) {
            JSONArray fields = new JSONArray();

            int counter = 0;

            // Fields are written in the iteration order of the policy's field map.
            for (Map.Entry field : (Set<Map.Entry>) policy.fieldsGet().entrySet()) {
                JSONObject jsonField = new JSONObject();
                jsonField.put("key", field.getKey());
                jsonField.put("value", field.getValue());
                fields.put(counter++, jsonField);
            }

            out.put("fields", fields);
        }

        if (includeUsers) {
            JSONArray users = new JSONArray();
            int counter = 0;
            // resolveUserNames matters only when includeUsers is set. With it off, users are plain
            // names; with it on, each becomes an object with "name" and "fullname", and a user the
            // account service cannot find gets "Unknown".
            if (!resolveUserNames) {
                for (String user : policy.usersGet()) {
                    users.put(counter++, user);
                }
            } else {
                for (String user : policy.usersGet()) {
                    JSONObject realUser = new JSONObject();

                    AccountService gai = ServiceLocator.getAccountService(context);
                    GaiUser extractedUser = new GaiDirectInterfaceWrapper(gai).findNode(user);

                    realUser.put("fullname", (extractedUser == null ? "Unknown" : extractedUser.getFullname()));
                    realUser.put("name", user);
                    users.put(counter++, realUser);
                }
            }
            out.put("users", users);

            JSONArray groups = new JSONArray();
            counter = 0;
            // Groups follow the same switch: either plain uids, or objects with "uid" and the name
            // the account service returns for it.
            if (!resolveUserNames) {
                for (Long group : policy.groupsGet()) {
                    groups.put(counter++, group);
                }
            } else {
                for (Long group : policy.groupsGet()) {
                    JSONObject realGroup = new JSONObject();
                    AccountService gai = ServiceLocator.getAccountService(context);

                    realGroup.put("name", new GaiDirectInterfaceWrapper(gai).getNameByUid(group));
                    realGroup.put("uid", group);
                    groups.put(counter++, realGroup);
                }
            }
            out.put("groups", groups);
        }

        return out;
    }
}
