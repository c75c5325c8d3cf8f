package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a selector state snapshot into JSON for the console's selector view.
 */
public class SelectorHandlerMapSerializer {

	public JSONObject serialize(ChannelResult result) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", result.name);
		json.put("keys", result.keyCount);
		json.put("channels", result.channelCount);
		json.put("open", result.open);
		json.put("handlers", entries(result.handlers));
		json.put("selectorKeys", entries(result.keys));
		return json;
	}

	private JSONArray entries(java.util.List<ChannelResult.Entry> entries) throws JSONException {
		JSONArray array = new JSONArray();
		for (ChannelResult.Entry entry : entries) {
			JSONObject obj = new JSONObject();
			obj.put("handler", entry.handler);
			obj.put("local", entry.key.localAddress);
			obj.put("remote", entry.key.remoteAddress);
			obj.put("valid", entry.key.valid);
			obj.put("registered", entry.key.registered);
			obj.put("open", entry.key.open);
			obj.put("bound", entry.key.bound);
			obj.put("closed", entry.key.closed);
			obj.put("connected", entry.key.connected);
			obj.put("interestOps", entry.key.interestOps);
			array.put(obj);
		}
		return array;
	}
}
