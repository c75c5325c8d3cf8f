/*
 * Singleton that picks one ConfigurationInterface when the class initialises. It uses
 * WavecrestCloudFacade when CfsData.cfsConfig is null or the product is cloud-enabled, and
 * NonCloudConfigFacade otherwise. getInterface accepts only the zeroSerial and fourSerial
 * identities and returns that same single instance for both. The mode and key affect only which
 * message is logged.
 */
package unnamed;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;

/**
 * Provides the configuration interface chosen by the Cloud Enabled State.
 * Use as follows: ProductConfigurationInterfaceFactory.getInstance().getInterface(identityKey, mode)
 *
 */
public class ProductConfigurationInterfaceFactory {

    /**
     * The name of the Factory, used for logging.
     */
    private static final String FACTORY_NAME = "WavecrestConfigurationInterfaceFactory";

    /**
     * The instance.
     */
    private static ProductConfigurationInterfaceFactory INSTANCE = new ProductConfigurationInterfaceFactory();

    /**
     * Gets the single instance of ProductConfigurationInterfaceFactory.
     *
     * @return single instance of ProductConfigurationInterfaceFactory
     */
    public static ProductConfigurationInterfaceFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The active interface
     */
    private ConfigurationInterface activeInterface;

    /**
     * Instantiates a new configuration interface factory.
     */
    private ProductConfigurationInterfaceFactory() {
        // Decided once, in the constructor run by static initialisation, so a later change in
        // cloud state is not seen.
        if (CfsData.cfsConfig == null) {
            this.activeInterface = new WavecrestCloudFacade();
        } else {
            this.activeInterface = (cfsCfgMaster.productInfo.isCloudEnabled()) ? new WavecrestCloudFacade() : new NonCloudConfigFacade();
        }
    }

    /**
     * Gets the Adapter that is based on the Cloud enabled state of the product
     *
     * @return the active interface
     */
    public ConfigurationInterface getInterface(DeviceAddress identityKey, ServiceLocator.ConfigMode mode) {
        // Calling equals on the constants means a null identityKey takes the exception branch
        // rather than throwing NullPointerException.
        if (DeviceAddress.zeroSerial.equals(identityKey) || DeviceAddress.fourSerial.equals(identityKey)) {
            String method = "getProductInterface";
            // This branch is logged only for CLOUD_CONFIG with fourSerial; both branches return
            // the same instance.
            if (mode == ServiceLocator.ConfigMode.CLOUD_CONFIG && DeviceAddress.fourSerial.equals(identityKey)) {
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(FACTORY_NAME, method,"Non-Cloud Chosen (" + identityKey + ")");
                }
                return this.activeInterface;
            } else {
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(FACTORY_NAME, method, "Cloud Chosen (" + identityKey + ")");
                }
                return this.activeInterface;
            }
        } else {
            // Any other identity is rejected, and the message names the two accepted keys.
            throw new IllegalArgumentException("Must only use IdentityKey = " + DeviceAddress.zeroSerial + ", or " + DeviceAddress.fourSerial);
        }
    }
}
