package unnamed;

/**
 * Stand-in for the maker's Mercury messaging library: a Mercury session or server used in a state
 * that does not allow it (closed session, server already running).
 */
public class MercuryStateException extends Exception {

	private static final long serialVersionUID = 1L;

	public MercuryStateException(String message) {
		super(message);
	}
}
