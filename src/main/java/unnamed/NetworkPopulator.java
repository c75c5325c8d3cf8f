package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Sets the network of each record: the label of the first network segment rule, in rank order,
 * that covers the user's address.
 */
public class NetworkPopulator implements EventFilter {

	private final AddressLookup<NetworkSegment> segments;

	public NetworkPopulator(AddressLookup<NetworkSegment> segments) {
		this.segments = segments;
	}

	@Override
	public boolean filter(MetricLogRecord event) {
		final String ip = event.getUserInfo().getIp();
		if (ip != null && !ip.isEmpty()) {
			try {
				final List<NetworkSegment> matches = segments.findByAddress(InetAddress.getByName(ip));
				if (!matches.isEmpty()) {
					event.getMetrics().setNetwork(matches.get(0).getLabel());
				}
			} catch (UnknownHostException e) {
				// Not an address: the record has no network.
			}
		}
		return true;
	}
}
