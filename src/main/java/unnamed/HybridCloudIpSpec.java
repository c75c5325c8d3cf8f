package unnamed;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address set of the hybrid cloud authentication rule: users that reach the proxy of a
 * paired cloud and on-premises installation, from any address; it keeps whether it was made in
 * cloud mode.
 */
public class HybridCloudIpSpec implements IpSpec {

	private final boolean cloud;

	public HybridCloudIpSpec(boolean cloud) {
		this.cloud = cloud;
	}

	@Override
	public boolean matchesAddress(InetAddress address) {
		return true;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("ipspectype", "HYBRIDCLOUD");
		jo.put("iscloud", cloud);
		return jo;
	}
}
