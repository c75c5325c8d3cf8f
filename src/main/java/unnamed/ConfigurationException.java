package unnamed;

/**
 * Exception thrown when a problem with the configuration is found.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause attached for logging and stack traces.
     */
    public ConfigurationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
