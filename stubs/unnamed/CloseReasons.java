package unnamed;

/**
 * Stand-in for the maker's Mercury messaging library: which session ends are worth an audit
 * record.
 */
public final class CloseReasons {

	private CloseReasons() {
	}

	/**
	 * Every end that this side did not ask for.
	 */
	public static boolean isAuditable(SessionCloseReason reason) {
		return reason != SessionCloseReason.CLOSED_LOCALLY;
	}
}
