/*
 * Runs one REST request and returns the reply as a string, or throws QueryException.
 */
package unnamed;

public interface QueryExecutor {
	public String execute(RestRequest query) throws QueryException;
}
