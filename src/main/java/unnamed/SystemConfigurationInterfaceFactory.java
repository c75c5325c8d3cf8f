/*
 * Singleton that builds both configuration providers eagerly when the class loads. Each call to
 * getInterface then returns one of those same two instances, chosen by PlatformUtil.isWindows().
 */
package unnamed;

/**
 * Provides different configuration interfaces based on the host platform.
 * Use is: SystemConfigurationInterfaceFactory.getInstance().getInterface().
 *
 */
public class SystemConfigurationInterfaceFactory {

    /**
     * The name of the Factory, used for logging.
     */
    private static final String FACTORY_NAME = "SystemConfigurationInterfaceFactory";

    /**
     * The instance.
     */
    private static SystemConfigurationInterfaceFactory INSTANCE = new SystemConfigurationInterfaceFactory();

    /**
     * Gets the single instance of SystemConfigurationInterfaceFactory.
     *
     * @return single instance of SystemConfigurationInterfaceFactory
     */
    public static SystemConfigurationInterfaceFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The interface used when the platform check passes.
     */
    private IptablesAdapterProvider primaryInterface = new IptablesAdapterProvider();

    /**
     * The interface used otherwise.
     */
    private WindowsIptablesProvider fallbackInterface = new WindowsIptablesProvider();

    /**
     * Instantiates a new system configuration interface factory.
     */
    private SystemConfigurationInterfaceFactory() {
    }

    /**
     * Gets the interface for the current platform.
     *
     * @return the interface
     */
    public ConfigurationProvider getInterface() {
        // The platform is checked on every call rather than cached, and the result is one of the
        // two instances held above.
        if (!PlatformUtil.isWindows()) {
            return primaryInterface;
        } else {
            return fallbackInterface;
        }
    }

}
