package unnamed;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An address specification of a proxy rule: a host, a range or a network of IP addresses.
 */
public interface IpSpec {

	boolean matchesAddress(InetAddress address);

	JSONObject toJson() throws JSONException;
}
