package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The address sets of the proxy authentication rules: which clients a host, range or network
 * rule covers, which rules cover another set, and their JSON read back.
 */
class AbstractIpSpecTest {

	private final IpSpecSerializer serializer = new IpSpecSerializer();

	@Test
	void rulesMatchTheirClientsAndReadBackFromJson() throws Exception {
		IpSpec host = AbstractIpSpec.factory().forHost("10.0.0.5");
		IpSpec range = AbstractIpSpec.factory().forRange("10.0.0.1", "10.0.0.9");
		IpSpec network = AbstractIpSpec.factory().forNetwork("10.0.0.0", "255.255.255.0");

		assertTrue(host.matchesAddress(InetAddress.getByName("10.0.0.5")));
		assertFalse(host.matchesAddress(InetAddress.getByName("10.0.0.6")));
		assertTrue(range.matchesAddress(InetAddress.getByName("10.0.0.9")));
		assertFalse(range.matchesAddress(InetAddress.getByName("10.0.0.10")));
		assertTrue(network.matchesAddress(InetAddress.getByName("10.0.0.200")));
		assertFalse(network.matchesAddress(InetAddress.getByName("10.0.1.1")));
		assertFalse(network.matchesAddress(InetAddress.getByName("::1")));

		for (IpSpec spec : new IpSpec[] { host, range, network, new DefaultIpSpec(), new HybridCloudIpSpec(true) }) {
			JSONObject json = spec.toJson();
			assertEquals(json.toString(), serializer.fromJson(json).toJson().toString());
		}
	}

	@Test
	void coveringRulesAndBadInput() throws Exception {
		IpSpec network = AbstractIpSpec.factory().forNetwork("192.168.1.0", "255.255.255.0");
		assertTrue(AbstractIpSpec.contains(network, AbstractIpSpec.factory().forRange("192.168.1.10", "192.168.1.20")));
		assertFalse(AbstractIpSpec.contains(network, AbstractIpSpec.factory().forRange("192.168.1.10", "192.168.2.20")));
		assertTrue(AbstractIpSpec.contains(new DefaultIpSpec(), network));
		assertFalse(AbstractIpSpec.contains(new HybridCloudIpSpec(false), network));

		assertThrows(IllegalArgumentException.class, () -> AbstractIpSpec.factory().forHost("not-an-ip"));
		assertThrows(IllegalArgumentException.class, () -> AbstractIpSpec.factory().forNetwork("10.0.0.0", "255.255.0"));
		assertNull(serializer.fromJson(new JSONObject().put("ipspectype", "UNKNOWN")));
	}
}
