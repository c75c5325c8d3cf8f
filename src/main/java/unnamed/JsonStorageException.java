/*
 * Unchecked exception for storage failures, with an optional message.
 */
package unnamed;

public class JsonStorageException extends RuntimeException {

    public JsonStorageException() {
    }

    public JsonStorageException(String message) {
        super(message);
    }
    
}
