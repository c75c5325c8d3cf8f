package unnamed;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An IPv4 address set of an authentication or policy rule (a host, a range or a network), matched
 * through the 32-bit value of an address. {@link #factory()} makes each kind from the texts of
 * the settings and of the console.
 */
public abstract class AbstractIpSpec implements IpSpec {

	/** The 32-bit address value is in this set. */
	public abstract boolean contains(long ip);

	/** The address values that stand for this set: its host, its bounds or its network address. */
	public abstract long[] getMaskedAddress();

	@Override
	public boolean matchesAddress(InetAddress address) {
		return address instanceof Inet4Address && contains(ipToLong(address));
	}

	/** The unsigned 32-bit value of an IPv4 address. */
	protected static long ipToLong(InetAddress address) {
		long value = 0;
		for (byte b : address.getAddress()) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * The rule's set covers the other set: the default set covers all, an address set covers each
	 * address that stands for the other one.
	 */
	public static boolean contains(IpSpec spec, IpSpec other) {
		if (spec instanceof DefaultIpSpec) {
			return true;
		}
		if (!(spec instanceof AbstractIpSpec) || !(other instanceof AbstractIpSpec)) {
			return false;
		}
		for (long ip : ((AbstractIpSpec) other).getMaskedAddress()) {
			if (!((AbstractIpSpec) spec).contains(ip)) {
				return false;
			}
		}
		return true;
	}

	public static Factory factory() {
		return new Factory();
	}

	/** Makes the sets from their settings' texts; a text that is no IPv4 address throws IllegalArgumentException. */
	public static final class Factory {

		public IpSpec forHost(String host) throws UnknownHostException {
			return new Range(host, host);
		}

		public IpSpec forRange(String lower, String upper) throws UnknownHostException {
			return new Range(lower, upper);
		}

		public IpSpec forNetwork(String network, String subnetMask) throws UnknownHostException {
			return new IpSubnet(network, subnetMask);
		}

		public IpSpec forHybridCloud(boolean cloud) {
			return new HybridCloudIpSpec(cloud);
		}

		public IpSpec forDefault() {
			return new DefaultIpSpec();
		}
	}

	/** The addresses from lower to upper, both included; one host when both are the same. */
	private static final class Range extends AbstractIpSpec {

		private final String lower;
		private final String upper;
		private final long lowerValue;
		private final long upperValue;

		Range(String lower, String upper) throws UnknownHostException {
			if (!NetworkUtils.isIpAddress(lower) || !NetworkUtils.isIpAddress(upper)) {
				throw new IllegalArgumentException("Not an IP Address: " + lower + " " + upper);
			}
			this.lower = lower;
			this.upper = upper;
			this.lowerValue = ipToLong(InetAddress.getByName(lower));
			this.upperValue = ipToLong(InetAddress.getByName(upper));
		}

		@Override
		public boolean contains(long ip) {
			return ip >= lowerValue && ip <= upperValue;
		}

		@Override
		public long[] getMaskedAddress() {
			return lowerValue == upperValue ? new long[] { lowerValue } : new long[] { lowerValue, upperValue };
		}

		@Override
		public JSONObject toJson() throws JSONException {
			JSONObject jo = new JSONObject();
			if (lowerValue == upperValue) {
				jo.put("ipspectype", "HOST");
				jo.put("host", lower);
			} else {
				jo.put("ipspectype", "RANGE");
				jo.put("lower", lower);
				jo.put("upper", upper);
			}
			return jo;
		}
	}
}
