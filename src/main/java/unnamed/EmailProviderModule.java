/*
 * Passes EmailConfig, the provider name from the wc.config.emailprovider system property, and
 * EmailSettings to bindByName.
 */
package unnamed;

public class EmailProviderModule extends AbstractModule {

    private static final String PROVIDER_PROPERTY = "wc.config.emailprovider";

    @Override
    public void configure() {
        bindByName( EmailConfig.class, System.getProperty(PROVIDER_PROPERTY), EmailSettings.class);
    }
}
