// Stand-in for the settings builder of the appliance's DNS server engine (the DNS proxy that
// answers clients, forwards to the upstream server, blocks by policy and reports each record).
// The engine is a host program that is not rebuilt here; see DnsServer.
package unnamed;

import java.util.function.Consumer;

public final class DnsServerBuilder {

	private Consumer<FilterEntry> recordHook;
	private int listenPort;
	private int bindPort;
	private String upstreamHost;
	private int upstreamPort;
	private String localName;
	private String localAddress;
	private PolicyFilter blockManager;

	private DnsServerBuilder() {
	}

	public static DnsServerBuilder create() {
		return new DnsServerBuilder();
	}

	public DnsServerBuilder onRecord(Consumer<FilterEntry> hook) {
		this.recordHook = hook;
		return this;
	}

	public DnsServerBuilder listenPort(int port) {
		this.listenPort = port;
		return this;
	}

	public DnsServerBuilder bindPort(int port) {
		this.bindPort = port;
		return this;
	}

	public DnsServerBuilder upstream(String host, int port) {
		this.upstreamHost = host;
		this.upstreamPort = port;
		return this;
	}

	/** A name that the server answers itself with the given address. */
	public DnsServerBuilder address(String name, String ip) {
		this.localName = name;
		this.localAddress = ip;
		return this;
	}

	public DnsServerBuilder blockManager(PolicyFilter filter) {
		this.blockManager = filter;
		return this;
	}

	public DnsServerBuilder build() {
		return this;
	}

	@Override
	public String toString() {
		return "dns(listen " + listenPort + ", bind " + bindPort + ", upstream " + upstreamHost + ":" + upstreamPort
				+ ", " + localName + "=" + localAddress + ", filter " + (blockManager != null) + ", hook " + (recordHook != null) + ")";
	}
}
