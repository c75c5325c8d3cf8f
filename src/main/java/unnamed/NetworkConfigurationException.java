/*
 * A NetworkException for failures while setting network configuration; the no-argument form passes
 * a null message to the parent.
 */
package unnamed;

//Exception on error while setting network configurations
public final class NetworkConfigurationException extends NetworkException {

    private static final String TAG = "networkConfigurationException";

    public NetworkConfigurationException() {
        super(null);
    }

    public NetworkConfigurationException(String message) {
        super(message);
    }
}
