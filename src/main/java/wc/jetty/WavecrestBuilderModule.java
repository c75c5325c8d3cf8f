/*
 * Registers the IWavecrestJettyBuilder binding through bindByName, keyed on the wc.jetty.builder
 * system property value, together with DefaultJettyBuilder.
 */
package wc.jetty;

import unnamed.AbstractModule;

public class WavecrestBuilderModule extends AbstractModule {
    private static final String WAVECREST_JETTY_BUILDER = "wc.jetty.builder";

    @Override
    public void configure() {
        bindByName(IWavecrestJettyBuilder.class, System.getProperty(WAVECREST_JETTY_BUILDER), DefaultJettyBuilder.class);
    }
    
}
