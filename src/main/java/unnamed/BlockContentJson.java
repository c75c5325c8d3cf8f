package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.policy.policyDataBlockContent;

/**
 * Converter responsible for the serialization of {@link policyDataBlockContent} instances.
 * <p>
 * serialized:
 * <table>
 * <tr><th>key</th><th>description</th></tr>
 * <tr><td>id</td><td>database id</td></tr>
 * <tr><td>uid / name</td><td>identifier (as name when uid_to_name is set)</td></tr>
 * <tr><td>users</td><td>users the policy applies to</td></tr>
 * <tr><td>groups</td><td>groups the policy applies to</td></tr>
 * <tr><td>fields</td><td>dynamic fields</td></tr>
 * <tr><td>exceptions</td><td>list of exceptions</td></tr>
 * <tr><td>categories</td><td>list of category exceptions</td></tr>
 * </table>
 */
public class BlockContentJson extends PolicyDataJson<policyDataBlockContent> {

    public BlockContentJson(final DeviceAddress context) {
        super(context);
    }

    @Override
    public policyDataBlockContent createEmpty() {
        return new policyDataBlockContent();
    }

    @Override
    public policyDataBlockContent fromJson(JSONObject json) throws JSONException {
        // Base keys are read first, then the exceptions and categories are added to that same
        // instance.
        policyDataBlockContent rv = super.fromJson(json);

        // Unlike the optional keys in other converters, "exceptions" and "categories" are both
        // required here, and either one missing throws JSONException.
        JSONArray exceptions = json.getJSONArray("exceptions");
        for (int i = 0; i < exceptions.length(); i++) {
            rv.exceptionsAdd(exceptions.getString(i));
        }

        JSONArray categories = json.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            rv.categoryExceptionsAdd(categories.getInt(i));
        }

        return rv;
    }

    @Override
    public JSONObject toJson(policyDataBlockContent policy) throws JSONException {
        JSONObject out = super.toJson(policy);

        JSONArray exceptions = new JSONArray();
        int counter = 0;
        for (String exc : policy.exceptionsGet()) {
            // The explicit index appends in iteration order. put at an index past the end would
            // pad the array with nulls.
            exceptions.put(counter++, exc);
        }

        out.put("exceptions", exceptions);

        JSONArray categories = new JSONArray();
        // The counter is reset so categories start at index 0 instead of continuing from the
        // exceptions count.
        counter = 0;
        for (Integer cat : policy.categoryExceptionsGet()) {
            categories.put(counter++, cat);
        }

        out.put("categories", categories);

        return out;
    }
}
