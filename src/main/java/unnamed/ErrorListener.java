package unnamed;

import java.io.IOException;

/**
 * Told the outcome of a message sent to a peer: the response, or the error that ended the
 * exchange.
 */
public interface ErrorListener {

	void responseReceived(Response2 response);

	void communicationError(IOException cause);
}
