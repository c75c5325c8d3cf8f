/*
 * Unchecked exception carrying a message, a cause, or both; each constructor passes them straight
 * to RuntimeException.
 */
package unnamed;

public class DataRuntimeException extends RuntimeException {

    public DataRuntimeException(Throwable cause) {
        super(cause);
    }

    public DataRuntimeException(String message, Throwable exp) {
        super(message, exp);
    }

    public DataRuntimeException(String message) {
        super(message);
    }

}
