package unnamed;

/**
 * Stand-in for the maker's Mercury messaging library: an error on a Mercury stream or server; the
 * connection is discarded.
 */
public class MercuryException extends Exception {

	private static final long serialVersionUID = 1L;

	public MercuryException(String message, Throwable cause) {
		super(message, cause);
	}
}
