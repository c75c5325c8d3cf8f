package unnamed;

//Exception on error while setting network configurations
public final class NetworkConfigurationException extends Exception {

    private static final String TAG = "networkConfigurationException";

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public NetworkConfigurationException() {
        super();
    }

    public NetworkConfigurationException(String message) {
        super(message);
    }
}
