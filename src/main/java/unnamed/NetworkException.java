package unnamed;

/**
 * A network setting of the machine could not be read or applied.
 */
public class NetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkException(String message) {
		super(message);
	}
}
