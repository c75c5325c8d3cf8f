/*
 * Wraps another IWavecrestJettyBuilder received through the @Injection constructor and forwards
 * each getServerObject call to it unchanged. The wrapped builder is exposed as a public final
 * field.
 */
package wc.jetty;

import org.eclipse.jetty.server.Server;

import wc.utils.di.Injection;

public class WavecrestInitialization implements IWavecrestJettyBuilder {

    public final IWavecrestJettyBuilder builder;
    
    @Injection
    public WavecrestInitialization(IWavecrestJettyBuilder builder) {
        this.builder = builder;
    }
    
    @Override
    public Server getServerObject(WavecrestConfiguration wavecrestConfiguration) {
        return this.builder.getServerObject(wavecrestConfiguration);
    }

}
