package unnamed;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an address set from the JSON that {@link IpSpec#toJson()} writes: its "ipspectype"
 * (HOST, RANGE, NETWORK, HYBRIDCLOUD or DEFAULT) and the fields of that type.
 */
public class IpSpecSerializer {

	/**
	 * The set, or null for an unknown type.
	 *
	 * @throws JSONException when a field of the type is missing
	 * @throws IllegalArgumentException when an address is not an IPv4 address
	 */
	public IpSpec fromJson(JSONObject json) throws JSONException {
		AbstractIpSpec.Factory factory = AbstractIpSpec.factory();
		try {
			switch (json.optString("ipspectype", "").toUpperCase()) {
				case "HOST":
					return factory.forHost(json.getString("host"));
				case "RANGE":
					return factory.forRange(json.getString("lower"), json.getString("upper"));
				case "NETWORK":
					return factory.forNetwork(json.getString("network"), json.getString("subnetmask"));
				case "HYBRIDCLOUD":
					return factory.forHybridCloud(json.optBoolean("iscloud", false));
				case "DEFAULT":
					return factory.forDefault();
				default:
					return null;
			}
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
