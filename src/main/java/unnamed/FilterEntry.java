package unnamed;

import java.time.Instant;

/**
 * One DNS filter record, as kept in the DNS proxy's list of recent records.
 */
public class FilterEntry {

	private final Instant time;
	private final String host;
	private final String target;
	private final String address;
	private final long ttl;

	/**
	 * @param host the name that was asked for
	 * @param target the name it resolved through (a CNAME target, or the host itself)
	 * @param address the address given back
	 * @param ttl its time to live in seconds
	 */
	public FilterEntry(Instant time, String host, String target, String address, long ttl) {
		this.time = time;
		this.host = host;
		this.target = target;
		this.address = address;
		this.ttl = ttl;
	}

	public Instant getTime() {
		return time;
	}

	public String getHost() {
		return host;
	}

	public String getTarget() {
		return target;
	}

	public String getAddress() {
		return address;
	}

	public long getTtl() {
		return ttl;
	}
}
