// Stand-in for the appliance's DNS server engine (a host program: the DNS proxy that answers the
// network's clients). It is not rebuilt: start keeps the settings and marks the server running,
// no port is opened and no record is reported; stop ends it.
package unnamed;

public final class DnsServer {

	private static DnsServerBuilder running;

	private DnsServer() {
	}

	public static synchronized void start(DnsServerBuilder settings) {
		running = settings;
	}

	public static synchronized void stop() {
		running = null;
	}

}
