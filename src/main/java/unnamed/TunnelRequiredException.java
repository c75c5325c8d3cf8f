package unnamed;

/**
 * Thrown when a secure connection cannot be inspected and has to be tunnelled instead.
 */
public class TunnelRequiredException extends Exception {

	public TunnelRequiredException(String message) {
		super(message);
	}
}
