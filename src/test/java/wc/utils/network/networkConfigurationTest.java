package wc.utils.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.NetworkException;
import unnamed.NetworkXmlReader;

/**
 * The machine's network settings read from their files in a folder, changed and written back as
 * the system reads them.
 */
class networkConfigurationTest {

	@TempDir
	Path etc;

	@Test
	void settingsAreReadChangedAndWritten() throws Exception {
		Path network = etc.resolve("network");
		Files.write(network, List.of("NETWORKING=yes", "HOSTNAME=\"old.example.test\"", "GATEWAY=10.0.0.1"));
		Path resolv = etc.resolve("resolv.conf");
		Files.write(resolv, List.of("domain example.test", "nameserver 10.0.0.2", "nameserver 10.0.0.3"));

		networkConfiguration net = networkConfiguration.parseFile(network.toString());
		dnsConfiguration dns = dnsConfiguration.parseFile(resolv.toString());
		assertEquals("old.example.test", net.hostnameGet());
		assertEquals("10.0.0.1", net.gatewayGet());

		net.hostnameSet("proxy.example.test");
		net.gatewaySet("10.0.0.254");
		net.writeFile(network.toString());
		dns.writeFile(resolv.toString());

		assertEquals(List.of("NETWORKING=yes", "HOSTNAME=proxy.example.test", "GATEWAY=10.0.0.254"), Files.readAllLines(network));
		assertEquals(List.of("domain example.test", "nameserver 10.0.0.2", "nameserver 10.0.0.3"), Files.readAllLines(resolv));
		assertTrue(net.toXml().contains("<set hostname=\"proxy.example.test\"/>"));
	}

	@Test
	void theNetworkFileWrittenAfterAReloadKeepsItsOtherLines() throws Exception {
		Path network = etc.resolve("network");
		Files.write(network, List.of("NETWORKING=yes", "NOZEROCONF=\"yes\"", "HOSTNAME=proxy.example.test", "GATEWAY=10.0.0.1"));
		Files.write(etc.resolve("ifcfg-eth0"), List.of("DEVICE=eth0", "IPADDR=10.0.0.5"));
		Files.write(etc.resolve("resolv.conf"), List.of("nameserver 10.0.0.2"));
		networkSystem baseline = new networkSystem();
		baseline.networkFileSet(network.toString());
		baseline.lanFileSet(etc.resolve("ifcfg-eth0").toString());
		baseline.lanStaticRouteFileSet(etc.resolve("route-eth0").toString());
		baseline.wanFileSet(etc.resolve("ifcfg-eth1").toString());
		baseline.bridgeFileSet(etc.resolve("ifcfg-br0").toString());
		baseline.dnsFileSet(etc.resolve("resolv.conf").toString());
		baseline.readBaseline();
		baseline.iptablesGet().chainSet("Filtered");

		NetworkXmlReader reader = new NetworkXmlReader("<TOP>\n<new class=\"wc.utils.network.networkSystem\" >\n" + baseline.toXml() + "</new>\n</TOP>");
		assertTrue(reader.parse());
		networkSystem reloaded = reader.getNetwork();
		assertEquals("Filtered", reloaded.iptablesGet().chainGet());
		Files.delete(network);
		reloaded.netGet().writeFile(reloaded.networkFileGet());

		assertEquals(List.of("NETWORKING=yes", "NOZEROCONF=\"yes\"", "HOSTNAME=proxy.example.test", "GATEWAY=10.0.0.1"), Files.readAllLines(network));
	}

	@Test
	void aVirtualAddressOfABridgedSystemGoesOnTheBridge() throws Exception {
		Files.write(etc.resolve("network"), List.of("NETWORKING=yes", "HOSTNAME=proxy.example.test"));
		Files.write(etc.resolve("ifcfg-eth0"), List.of("DEVICE=eth0", "IPADDR=10.0.0.5", "NETMASK=255.255.255.0"));
		Files.write(etc.resolve("ifcfg-eth1"), List.of("DEVICE=eth1", "IPADDR=10.0.1.5", "NETMASK=255.255.255.0"));
		Files.write(etc.resolve("resolv.conf"), List.of("nameserver 10.0.0.2"));
		networkSystem system = new networkSystem();
		system.networkFileSet(etc.resolve("network").toString());
		system.lanFileSet(etc.resolve("ifcfg-eth0").toString());
		system.lanStaticRouteFileSet(etc.resolve("route-eth0").toString());
		system.wanFileSet(etc.resolve("ifcfg-eth1").toString());
		system.wanStaticRouteFileSet(etc.resolve("route-eth1").toString());
		system.bridgeFileSet(etc.resolve("ifcfg-br0").toString());
		system.bridgeStaticRouteFileSet(etc.resolve("route-br0").toString());
		system.natFileBaseSet(etc.resolve("ifcfg-").toString());
		system.dnsFileSet(etc.resolve("resolv.conf").toString());
		system.readBaseline();

		system.setupBridgeNetwork("10.0.0.5", "255.255.255.0");

		assertEquals("br0:0", system.getDeviceFromIp("10.0.0.9").deviceGet());
	}

	@Test
	void aMissingFileIsANetworkError() {
		assertThrows(NetworkException.class, () -> networkConfiguration.parseFile(etc.resolve("none").toString()));
	}
}
