/*
 * Maps a ProfileRecord's label to and from a single reportid key. If the key is absent on input,
 * the new record keeps its default label. The timestamped variants ignore the timestamp and
 * delegate.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportIdJsonAdapter implements JsonSerializer2<ProfileRecord> {

  @Override
  public ProfileRecord fromJson(JSONObject obj) throws JSONException {
    ProfileRecord config = new ProfileRecord();
    if (obj.has("reportid")) {
      config.setLabel(obj.getString("reportid"));
    }
    return config;
  }

  @Override
  public JSONObject toJson(ProfileRecord config) throws JSONException {
    JSONObject jObj = new JSONObject();
    jObj.put("reportid", config.getLabel());
    return jObj;
  }


  @Override
  public ProfileRecord fromJsonAt(JSONObject object, long timestamp) throws JSONException {
    return fromJson(object);
  }


  @Override
  public JSONObject toJsonAt(ProfileRecord config, long timestamp) throws JSONException {
    return toJson(config);
  }
}
