package unnamed;

/**
 * Stand-in for the maker's Mercury messaging library: why a Mercury session ended.
 */
public enum SessionCloseReason {
	/** Closed by this side. */
	CLOSED_LOCALLY,
	/** The peer ended the connection. */
	CLOSED_BY_PEER,
	/** The stream failed. */
	STREAM_ERROR
}
