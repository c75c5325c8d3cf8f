package wc.jetty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * This class is the primary configuration holder instance. It is passed to the
 * {@link IWavecrestJettyBuilder} to get a Server instance
 */
public class WavecrestConfiguration {

    public static final String INTERFACE_CONFIGURATION_KEY = "KV_INTERFACE_CONFIGURATION";

    public enum SERVICE_TYPE {
        HTTP,
        HTTPS
    }

    /**
     * Not static, so each instance needs an enclosing WavecrestConfiguration. Ports are not
     * validated, and duplicates are kept, each producing its own connector.
     */
    public final class WavecrestPortConfiguration {
        private final int port;
        private final SERVICE_TYPE service;

        public WavecrestPortConfiguration(final SERVICE_TYPE service, final int port) {
            this.port = port;
            this.service = service;
        }

        /**
         * Service HTTPS or HTTP
         * @return
         */
        public SERVICE_TYPE serviceGet() {
            return service;
        }

        /** 
         * Port to accept connections on
         * 
         * @return
         */
        public int portGet() {
            return port;
        }
    }

    /**
     * An empty installPath makes derived paths start at the filesystem root, for example
     * "/wc/jetty/interface". An empty webappsPath disables hot deployment.
     */
    private String installPath = "";

    private String webappsPath ="";
    private String tmpPath = "";
    private final List<WavecrestPortConfiguration> ports = new ArrayList<>();

    /**
     * used by {@link DefaultJettyBuilder} for the request log directory
     */
    private String productShort = "cf";

    private String keystoreFilename = "ServerKey";
    private String keystorePassword = "<keystore-password>";
    private String keystoreType = "JKS";
    /**
     * An empty provider makes DefaultJettyBuilder skip both the provider and the store type.
     */
    private String keystoreProvider = "";
    private String truststoreFilename = "ServerTrustStore";
    private String truststorePassword = "<truststore-password>";
    private String truststoreType = "JKS";
    private String truststoreProvider = "";
    /**
     * Zero or negative disables the HTTPS redirect. A positive value is the HTTPS port redirected
     * to.
     */
    private int forceHttpsRedirect = 0;
    /**
     * Empty means listen on all interfaces. Setting null makes connector creation throw
     * NullPointerException.
     */
    private Optional<String> bindAddress = Optional.empty();

    /**
     * Sets the install path
     * @param installPath install path 
     */
    public void installPathSet(final String installPath) {
        this.installPath = installPath;
    }

    /**
     * Returns the configured installPath
     * 
     * @return
     */
    public String installPathGet() {
        return installPath;
    }


    public void webappsPathSet(final String webappsPath) {
        this.webappsPath = webappsPath;
    }

    public String webappsPathGet() {
        return webappsPath;
    }


    /**
     * Sets the temporary directory on the system for storing 
     * run time files.
     * @param tmpPath path for tmp directory
     */
    public void tmpPathSet(final String tmpPath) {
        this.tmpPath = tmpPath;
    }

    /**
     * Returns the configured tmpPath directory
     * @return
     */
    public String tmpPathGet() {
        return tmpPath;
    }

    /**
     * Returns a list of currently configured ports.
     * 
     * @return
     */
    public List<WavecrestPortConfiguration> portsGet() {
        // Read-only view of the live list, so later additions show through it.
        return Collections.unmodifiableList(ports);
    }

    /**
     * Adds a port accepting connection of type <code>type</code>
     * 
     * @param type {@link SERVICE_TYPE#HTTP} or {@link SERVICE_TYPE#HTTPS}
     * @param port port number to listen
     */
    public void addPortConfiguration(SERVICE_TYPE type, int port) {
        this.addPortConfiguration(new WavecrestPortConfiguration(type, port));
    }

    /**
     * Adds a WavecrestPortConfiguration object
     * @param configuration
     */
    public void addPortConfiguration(WavecrestPortConfiguration configuration) {
        this.ports.add(configuration);
    }

    public void productShortSet(final String productShort) {
        this.productShort = productShort;
    }

    public String productShortGet() {
        return productShort;
    }

    public Optional<String> bindAddressGet() {
        return bindAddress;
    }

    public void bindAddressSet(Optional<String> bindAddress) {
        this.bindAddress = bindAddress;
    }

    public void keystoreFilenameSet(String keystoreFilename) {
        this.keystoreFilename = keystoreFilename;
    }

    public String keystoreFilenameGet() {
        return keystoreFilename;
    }

    public void keystorePasswordSet(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String keystorePasswordGet() {
        return keystorePassword;
    }

    public void keystoreTypeSet(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    public String keystoreTypeGet() {
        return keystoreType;
    }

    public void keystoreProviderSet(String keystoreProvider) {
        this.keystoreProvider = keystoreProvider;
    }

    public String keystoreProviderGet() {
        return keystoreProvider;
    }

    public void truststoreFilenameSet(String truststoreFilename) {
        this.truststoreFilename = truststoreFilename;
    }

    public String truststoreFilenameGet() {
        return truststoreFilename;
    }

    public void truststorePasswordSet(String truststorePassword) {
        this.truststorePassword = truststorePassword;
    }

    public String truststorePasswordGet() {
        return truststorePassword;
    }

    public void truststoreTypeSet(String truststoreType) {
        this.truststoreType = truststoreType;
    }

    public String truststoreTypeGet() {
        return truststoreType;
    }

    public void truststoreProviderSet(String truststoreProvider) {
        this.truststoreProvider = truststoreProvider;
    }

    public String truststoreProviderGet() {
        return truststoreProvider;
    }

    public void forceHttpsRedirectSet(int forceHttpsRedirect) {
        this.forceHttpsRedirect = forceHttpsRedirect;
    }

    /**
     * Returns forceHttpsRedirect, which is 0 when the redirect is off.
     */
    public int forceHttpRedirectGet() {
        return forceHttpsRedirect;
    }

    public boolean isForceHttpsRedirect() {
        return forceHttpsRedirect > 0;
    }

}
