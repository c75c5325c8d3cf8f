package unnamed;

/**
 * A failure to build or run a request on the metric server.
 */
public class EsException extends QueryException {
	public EsException(String message) {
		super(message);
	}

	public EsException(String message, Throwable cause) {
		super(message, cause);
	}
}
