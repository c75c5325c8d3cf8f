package unnamed;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address specification of the default proxy rule: it matches every address.
 */
public class DefaultIpSpec implements IpSpec {

	@Override
	public boolean matchesAddress(InetAddress address) {
		return true;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("ipspectype", "DEFAULT");
		return jo;
	}
}
