package unnamed;

/**
 * A request to the metric server's REST interface: the method, the path (after the server's index
 * prefix) and the JSON body.
 */
public interface RestRequest {
	String getBody() throws QueryException;

	String getPath();

	String getMethod();
}
