/*
 * Serializes SSL policy data. The shared fields are handled by PolicyDataJson, and this class adds
 * the category and URL lists. The fromDb option chooses which input shape fromJson accepts. With
 * fromDb true, it reads arrays of objects keyed by id and url, which matches what toJson writes.
 * Otherwise it reads plain category strings and base64url-encoded URL strings. The constructor
 * turns fromDb on, so that shape is the default until the option is changed.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.policy.policyDataSSL;
import wc.utils.utilBase64;

public class PolicyJsonAdapter extends PolicyDataJson<policyDataSSL> {

  public static final String FROM_DB_KEY = "fromDb";
  
  public PolicyJsonAdapter(DeviceAddress context) {
    super(context);
    includeFields = false;
    includeUsers = true;
    options.put(FROM_DB_KEY, "true");
  }

  @Override
  public policyDataSSL createEmpty() {
    return new policyDataSSL();
  }

  @Override
  public policyDataSSL fromJson(JSONObject jsonObject) throws JSONException {
    try {
      policyDataSSL policy = super.fromJson(jsonObject);

      // parseBoolean gives true only for "true" in any letter case and false for null, so removing
      // the option switches to the plain-string format.
      if (Boolean.TRUE.equals(Boolean.parseBoolean(options.get(FROM_DB_KEY)))) {
        if (jsonObject.has("categories")) {
          JSONArray categoryArray = jsonObject.getJSONArray("categories");
          for (int i = 0; i < categoryArray.length(); i++) {
            policy.categoryIndexAdd(categoryArray.getJSONObject(i).getString("id"));
          }
        }
        if (jsonObject.has("urls")) {
          JSONArray urlArray = jsonObject.getJSONArray("urls");
          for (int i = 0; i < urlArray.length(); i++) {
            policy.urlsAdd(urlArray.getJSONObject(i).getString("url"));
          }
        }
      } else {
        if (jsonObject.has("categories")) {
          JSONArray catArray = jsonObject.getJSONArray("categories");
          for (int i = 0; i < catArray.length(); i++) {
            // Blank category entries are skipped; a comparison with "" ignoring case is just an
            // emptiness test.
            if (!catArray.getString(i).equalsIgnoreCase("")) {
              policy.categoryIndexAdd(catArray.getString(i));
            }
          }
        }
        if (jsonObject.has("urls")) {
          JSONArray urlsArray = jsonObject.getJSONArray("urls");
          for (int i = 0; i < urlsArray.length(); i++) {
            // Each URL string is base64url-decoded before it is stored; a malformed string fails
            // inside the decoder.
            policy.urlsAdd(utilBase64.base64DecodeUrl(urlsArray.getString(i)));
          }
        }
      }
      return policy;
    } catch (JSONException ex) {
      // Parse errors are rethrown unchanged, unlike toJson, which turns them into an error object.
      throw ex;
    }
  }

  @Override
  public JSONObject toJson(policyDataSSL content) throws JSONException {
    try {
      JSONObject jObj = super.toJson(content);

      // Compares m2 to m1, so names sort in descending order, and entries with a null name sort
      // after all named ones. Example: with Alpha and Beta, Beta comes first.
      Comparator<Map<String, String>> nameComparator = new Comparator<Map<String, String>>() {
        @Override
        public int compare(Map<String, String> m1, Map<String, String> m2) {
          String nam = m2.get("name");
          String nam1 = m1.get("name");
          if (nam == null) {
            return nam1 == null ? 0 : -1;
          }
          return nam1 == null ? 1 : nam.compareTo(nam1);
        }
      };

      List<Map<String, String>> listCompletes = new ArrayList<Map<String, String>>();

      for (int catIndex : content.categoryIndexesGet()) {
        Map<String, String> complete = new HashMap<String, String>();
        // Each category name is looked up through the plugin view for this adapter's context, once
        // per category index.
        complete.put("name", ServiceLocator.getPluginView(context).getCategoryName(catIndex));
        complete.put("id", String.valueOf(catIndex));
        listCompletes.add(complete);
      }

      Collections.sort(listCompletes, nameComparator);

      JSONArray jArrayCompletes = new JSONArray();
      // Each map becomes a JSON object with name and id strings, the shape that fromJson reads in
      // fromDb mode.
      for (Map item : listCompletes) {
        jArrayCompletes.put(item);
      }
      jObj.put("categories", jArrayCompletes);
      JSONArray jArray = new JSONArray();
      int i = 0;

      List<wc.utils.policy.policyDataSSL.UrlEntry> sortedList = new ArrayList<wc.utils.policy.policyDataSSL.UrlEntry>(content.urlsGet());
      // URLs are sorted by UrlEntry's own comparator on a copy, so the policy's stored URL order
      // is not changed.
      Collections.sort(sortedList, wc.utils.policy.policyDataSSL.UrlEntry.getComparator());
      
      for (wc.utils.policy.policyDataSSL.UrlEntry urlEntry : sortedList) {
        Map<String, Object> cat = new HashMap<String, Object>();
        cat.put("editable", urlEntry.getInspect());
        cat.put("url", urlEntry.getUrl());
        // The index grows from 0 in step with the loop, so each put appends at the end.
        jArray.put(i++, cat);
      }
      jObj.put("urls", jArray);
      return jObj;
    } catch (JSONException ex) {
      String line = "Exception: " + ex;
      return new JSONObject().put("error", line);
    }
  }

}
