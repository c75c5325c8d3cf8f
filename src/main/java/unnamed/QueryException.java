/*
 * A checked error for query failures. Its toString appends " caused by: " and the cause when one
 * is set.
 */
package unnamed;

public class QueryException extends Exception {
	public QueryException(String message) {
		super(message);
	}
	
	public QueryException(String message, Throwable cause) {
		super(message, cause);
	}
	
	@Override
	public String toString() {
		return super.toString() + (null != getCause() ? " caused by: " + getCause() : "");
	}
}
