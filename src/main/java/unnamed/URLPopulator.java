package unnamed;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Sets the domain of each record from its URL, and marks the requests to the product's own web
 * interface: a URL on one of the interface ports, on this machine, or on any host when the
 * interface is reached remotely (VPN or remote access).
 */
public class URLPopulator implements EventFilter {

	private final boolean anyHost;
	private final Set<Integer> ports = new HashSet<>();
	private final Set<String> localHosts = new HashSet<>();

	public URLPopulator(boolean anyHost) {
		this.anyHost = anyHost;
		localHosts.add("localhost");
		localHosts.add("127.0.0.1");
		localHosts.add("[::1]");
		try {
			final InetAddress local = InetAddress.getLocalHost();
			localHosts.add(local.getHostName().toLowerCase(Locale.ENGLISH));
			localHosts.add(local.getHostAddress());
		} catch (UnknownHostException e) {
			// Only the loopback names count as this machine.
		}
	}

	public URLPopulator addAltPort(Optional<Integer> port) {
		port.ifPresent(ports::add);
		return this;
	}

	public URLPopulator addPort(Optional<Integer> port) {
		port.ifPresent(ports::add);
		return this;
	}

	@Override
	public boolean filter(MetricLogRecord event) {
		final WebRequest request = event.getRequest();
		final URI uri;
		try {
			uri = URI.create(request.getUrl());
		} catch (IllegalArgumentException | NullPointerException e) {
			return true;
		}
		final String host = uri.getHost();
		if (host == null) {
			return true;
		}
		if (request.getDomain() == null) {
			request.setDomain(host);
		}
		if (ports.contains(uri.getPort()) && (anyHost || localHosts.contains(host.toLowerCase(Locale.ENGLISH)))) {
			request.setInterfaceUrl(true);
		}
		return true;
	}
}
