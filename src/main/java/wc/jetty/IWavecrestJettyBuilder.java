/*
 * Contract for turning a WavecrestConfiguration into a configured Jetty Server.
 */
package wc.jetty;

import org.eclipse.jetty.server.Server;

public interface IWavecrestJettyBuilder {
    Server getServerObject(WavecrestConfiguration wavecrestConfiguration);
}
