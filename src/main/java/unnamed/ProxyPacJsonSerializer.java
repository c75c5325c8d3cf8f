/*
 * Converts proxy settings between ValueCollection and JSON. The read-only flag maps to
 * bypasslocal, the writable flag to adddirect, the ordered values to ip and port objects under
 * proxies, and the unique values to exceptions. toJson also derives a PAC path and per-proxy
 * default flags from the title.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProxyPacJsonSerializer implements JsonSerializer2<ValueCollection>
{

	@Override
	public ValueCollection fromJsonAt(final JSONObject json, final long timestamp) throws JSONException
	{
		return fromJson(json);
	}

	@Override
	public JSONObject toJsonAt(final ValueCollection input, final long timestamp) throws JSONException
	{
		return toJson(input);
	}

	@Override
	public ValueCollection fromJson(final JSONObject input) throws JSONException
	{
		ValueCollection result = new ValueCollection();
		// bypasslocal, proxies and exceptions are required; adddirect defaults to true.
		result.setReadOnly(input.getBoolean("bypasslocal"));
		result.setWritable(input.optBoolean("adddirect",true));

		ArrayList<String> proxies = new ArrayList<>();
		JSONArray array = input.getJSONArray("proxies");
		for(int i=0;i<array.length();i++) {
			final JSONObject obj = array.getJSONObject(i);
			// Joins the raw values, so {"ip":"proxy1","port":8080} becomes "proxy1:8080".
			proxies.add(obj.get("ip") + ":" + obj.get("port"));
		}
		result.setOrderedValues(proxies);

		ArrayList<String> exceptions = new ArrayList<>();
		array = input.getJSONArray("exceptions");
		for(int i=0;i<array.length();i++) {
			exceptions.add(array.getString(i));
		}
		result.setUniqueValues(exceptions);

		return result;
	}

	@Override
	public JSONObject toJson(final ValueCollection input) throws JSONException
	{

		final JSONObject result = new JSONObject();
		result.put("path", "http://"+input.getTitle()+"/proxy.pac");
		result.put("bypasslocal", input.isReadOnly());
		result.put("adddirect", input.isWritable());

		JSONArray exceptionArray = new JSONArray();
		// The arrays are attached before they are filled; the result holds them by reference, so
		// later puts still appear.
		result.put("exceptions", exceptionArray);
		JSONArray proxyArray = new JSONArray();
		result.put("proxies", proxyArray);
		int i=0;

		for(String proxy : input.getOrderedValues()) {
			String[] parts = proxy.split(":");
			// An entry without exactly one colon, such as "proxy1", sets error to "1" and ends the
			// loop: earlier proxies stay, later ones are dropped, and exceptions are still
			// written.
			if(parts.length != 2) {
				result.put("error","1");
				break;
			}

			String ip = parts[0];
			String port = parts[1];

			JSONObject object = new JSONObject();
			object.put("ip", ip);
			object.put("port", port);
			// A proxy is marked default when its ip:port equals the title, which is also the host
			// in path.
			object.put("default", (ip+":"+port).equals(input.getTitle()));
			proxyArray.put(i++,object);
		}

		input.getUniqueValues().stream().forEach( exception -> {
			exceptionArray.put(exception);
		});

		return result;
	}


}
