package unnamed;

/**
 * The base of every message that the product exchanges with its peers and the cloud, and of the
 * responses that come back: a message names itself and its type for the communication log.
 */
public class Response2 {

	/** The name shown in the communication log. */
	public String getName() {
		return getClass().getSimpleName();
	}

	/** The message type, the class that carries it. */
	public String getType() {
		return getClass().getName();
	}
}
