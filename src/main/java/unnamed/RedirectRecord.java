package unnamed;

/**
 * One "HTTPS Redirect" line of the firewall log: when a connection from a source address and port
 * was redirected to the proxy, and where it was going.
 */
public final class RedirectRecord {
	private final String timeStamp;
	private final String sourceAddress;
	private final int sourcePort;
	private final String destinationAddress;
	private final int destinationPort;

	public RedirectRecord(String timeStamp, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
		this.timeStamp = timeStamp;
		this.sourceAddress = sourceAddress;
		this.sourcePort = sourcePort;
		this.destinationAddress = destinationAddress;
		this.destinationPort = destinationPort;
	}

	public String getTime() {
		return timeStamp;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public int getSourcePort() {
		return sourcePort;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public int getDestinationPort() {
		return destinationPort;
	}

	@Override
	public String toString() {
		return "RedirectRecord{time=" + timeStamp + ", src=" + sourceAddress + ":" + sourcePort + ", dst=" + destinationAddress + ":" + destinationPort + "}";
	}
}
