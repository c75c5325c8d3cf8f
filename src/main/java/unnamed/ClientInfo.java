package unnamed;

/**
 * Who a forwarded connection is for: the component that made it, the client address it serves
 * and the thread id it is logged under.
 */
public class ClientInfo {

	private final String name;
	private String source;
	private long threadId;
	private TetherRecord.ErrorInfo errorInfo;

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

	/** The error record of the connection's negotiation, filled in as it goes. */
	public ClientInfo setErrorInfo(TetherRecord.ErrorInfo errorInfo) {
		this.errorInfo = errorInfo;
		return this;
	}

	@Override
	public String toString() {
		return name + "(" + source + ":" + threadId + (errorInfo != null ? ", " + errorInfo.getMessage() : "") + ")";
	}
}
