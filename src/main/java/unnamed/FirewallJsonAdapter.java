package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON serializer/deserializer for proxy options
 */
public class FirewallJsonAdapter implements JsonSerializer2<ProxyOptions> {

  @Override
  public ProxyOptions fromJson(JSONObject object) throws JSONException {
    ProxyOptions proxyObj = new ProxyOptions();
    // Every key is optional and falls back to its default; enabled defaults to true. Keys map to
    // setters as written (fwport to forwardPort, httplistening to httpPort, httpslistening to
    // httpsPort), and toJson uses the same pairing.
    proxyObj.setHost(object.optString("fwhost", "127.0.0.1"));
    proxyObj.setForwardPort(object.optInt("fwport", 8080));
    proxyObj.setHttpPort(object.optInt("httplistening", 8888));
    proxyObj.setHttpsPort(object.optInt("httpslistening", 8443));
    proxyObj.setEnabled(object.optBoolean("enabled", true));

    return proxyObj;
  }

  
  @Override
  public JSONObject toJson(ProxyOptions content) throws JSONException {
    JSONObject jObj = new JSONObject();
    jObj.put("fwhost", content.getHost());
    jObj.put("fwport", content.getForwardPort());
  
    jObj.put("httplistening", content.getHttpPort());
    jObj.put("httpslistening", content.getHttpsPort());

    jObj.put("enabled", content.isEnabled());

    return jObj;
  }


  /**
   * The timestamp is ignored.
   */
  @Override
  public ProxyOptions fromJsonAt(JSONObject object, long timestamp) throws JSONException {
    return fromJson(object);
  }

  
  @Override
  public JSONObject toJsonAt(ProxyOptions t, long timestamp) throws JSONException {
    return toJson(t);
  }
}
