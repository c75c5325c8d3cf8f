package unnamed;

/**
 * Provides configuration interfaces for access to the underlying configuration
 * mechanism
 *
 */
public interface ConfigurationProvider {

    /**
     * Gets the configuration interface
     *
     * @return the configuration interface
     */
    Credentials getConfigurationInterface();

}
