package unnamed;

/**
 * How the update or restart of one metric server node ended: whether it ran to its end, and
 * the message it left (null when there is none).
 */
public class UpgradeResult {
	private final String node;
	private final boolean complete;
	private final String message;

	public UpgradeResult(String node, boolean complete, String message) {
		this.node = node;
		this.complete = complete;
		this.message = message;
	}

	@Override
	public String toString() {
		return "UpgradeResult{node=" + node + ", complete=" + complete + ", message=" + message + "}";
	}
}
