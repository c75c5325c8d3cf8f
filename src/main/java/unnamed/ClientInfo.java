package unnamed;

/**
 * Who a forwarded connection is for: the component that made it, the client address it serves
 * and the thread id it is logged under.
 */
public class ClientInfo {

	private final String name;
	private String source;
	private long threadId;

	public ClientInfo(String name) {
		this.name = name;
	}

	public ClientInfo setSource(String source) {
		this.source = source;
		return this;
	}

	public ClientInfo setThreadId(long threadId) {
		this.threadId = threadId;
		return this;
	}

	@Override
	public String toString() {
		return name + "(" + source + ":" + threadId + ")";
	}
}
