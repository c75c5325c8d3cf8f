/*
 * Holds the locations, passwords and names of the keystores kept in the product https directory: a
 * CA certificate store, an issuer store, the Jetty store and splKeyStorePath. Each field starts
 * from a default. The CA store path, the issuer store path, the Jetty store path and the two Jetty
 * aliases can be overridden by system properties read once in the constructor. Setters replace
 * values afterwards, and the getters return whatever is current.
 */
package unnamed;

import java.nio.file.Paths;

import wc.utils.utilProductPaths;

public class HttpsStoreSettings {
    /**
     * The defaults are computed once when the class is initialized; Paths.get joins the db path of
     * the https directory and the file name with the platform separator.
     */
    private static final String DEFAULT_CACERT_STORE_PATH = Paths.get(utilProductPaths.createDbPath("https"), "cacertstore.war").toString();
    private static final String DEFAULT_CACERT_STORE_PASSWORD = "PLACEHOLDER_CACERT_STORE_PASSWORD";
    private static final String DEFAULT_CACERT_NAME = "Wavecrest";
    private static final String DEFAULT_CACERT_KEY_NAME = "WavecrestKey";
    private static final String DEFAULT_ISSUER_STORE_PATH = Paths.get(utilProductPaths.createDbPath("https"), "issuerstore.p12").toString();
    private static final String DEFAULT_ISSUER_STORE_PASSWORD = "PLACEHOLDER_ISSUER_STORE_PASSWORD";
    private static final String DEFAULT_ISSUER_NAME = "Issuer";
    private static final String DEFAULT_ISSUER_KEY_NAME = "IssuerKey";
    private static final String DEFAULT_JETTY_STORE_PATH = Paths.get(utilProductPaths.createDbPath("https"), "InstanceKeyStore").toString();
    /**
     * A char array shared by every instance until setJettyStorePassword replaces it.
     * getJettyStorePassword returns this same array, so clearing the returned array after use
     * clears it for every instance still holding the default.
     */
    private static final char[] DEFAULT_JETTY_STORE_PASSWORD = "PLACEHOLDER_JETTY_STORE_PASSWORD".toCharArray();
    private static final String DEFAULT_JETTY_CERT_ALIAS = "mycert";
    private static final String DEFAULT_JETTY_CERT_KEY_ALIAS = "mykey";
    private static final String DEFAULT_SPL_KEY_STORE_PATH = Paths.get(utilProductPaths.createDbPath("https"), "SplKeyStore").toString();

    /**
     * System property names; an unset property leaves the matching default in place.
     */
    private static final String CACERT_STORE_PROPERTY = "wc.cacertstore.location";
    private static final String ISSUER_STORE_PROPERTY = "wc.issuerstore.location";
    private static final String JETTY_STORE_PROPERTY = "wc.jetty.store.location";
    private static final String JETTY_CERT_ALIAS_PROPERTY = "wc.jetty.cert.alias";
    private static final String JETTY_CERT_KEY_ALIAS_PROPERTY = "wc.jetty.cert.key.alias";

    private String caCertStorePath = DEFAULT_CACERT_STORE_PATH;
    private String caCertStorePassword = DEFAULT_CACERT_STORE_PASSWORD;
    private String caCertName = DEFAULT_CACERT_NAME;
    private String caCertKeyName = DEFAULT_CACERT_KEY_NAME;
    private String issuerStorePath = DEFAULT_ISSUER_STORE_PATH;
    private String issuerStorePassword = DEFAULT_ISSUER_STORE_PASSWORD;
    private String issuerName = DEFAULT_ISSUER_NAME;
    private String issuerKeyName = DEFAULT_ISSUER_KEY_NAME;
    private String jettyStorePath;
    private char[] jettyStorePassword = DEFAULT_JETTY_STORE_PASSWORD;
    private String jettyCertAlias;
    private String jettyCertKeyAlias;
    /**
     * Only the default is ever used; no property or setter changes it.
     */
    private String splKeyStorePath = DEFAULT_SPL_KEY_STORE_PATH;

    public HttpsStoreSettings() {
        // Properties are read only here, so setting one after construction has no effect on this
        // instance. The null checks and the two-argument getProperty calls below act alike: the
        // default is kept unless the property is set, e.g. an unset wc.jetty.cert.alias leaves
        // jettyCertAlias as mycert.
        if (System.getProperty(CACERT_STORE_PROPERTY) != null) {
            this.caCertStorePath = System.getProperty(CACERT_STORE_PROPERTY);
        }
        if (System.getProperty(ISSUER_STORE_PROPERTY) != null) {
            this.issuerStorePath = System.getProperty(ISSUER_STORE_PROPERTY);
        }
        this.jettyStorePath = System.getProperty(JETTY_STORE_PROPERTY, DEFAULT_JETTY_STORE_PATH);
        this.jettyCertAlias = System.getProperty(JETTY_CERT_ALIAS_PROPERTY, DEFAULT_JETTY_CERT_ALIAS);
        this.jettyCertKeyAlias = System.getProperty(JETTY_CERT_KEY_ALIAS_PROPERTY, DEFAULT_JETTY_CERT_KEY_ALIAS);
    }

    public String getCaCertStorePath() {
        return caCertStorePath;
    }

    public String getCaCertStorePassword() {
        return caCertStorePassword;
    }

    public String getCaCertName() {
        return caCertName;
    }

    public String getCaCertKeyName() {
        return caCertKeyName;
    }

    public String getIssuerStorePath() {
        return issuerStorePath;
    }

    public String getIssuerStorePassword() {
        return issuerStorePassword;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getIssuerKeyName() {
        return issuerKeyName;
    }

    public String getJettyStorePath() {
        return jettyStorePath;
    }

    public char[] getJettyStorePassword() {
        return jettyStorePassword;
    }

    public String getJettyCertAlias() {
        return jettyCertAlias;
    }

    public String getJettyCertKeyAlias() {
        return jettyCertKeyAlias;
    }

    public String getSplKeyStorePath() {
        return splKeyStorePath;
    }

    public void setCaCertStorePath(String caCertStorePath) {
        this.caCertStorePath = caCertStorePath;
    }

    public void setCaCertStorePassword(String caCertStorePassword) {
        this.caCertStorePassword = caCertStorePassword;
    }

    public void setCaCertName(String caCertName) {
        this.caCertName = caCertName;
    }

    public void setCaCertKeyName(String caCertKeyName) {
        this.caCertKeyName = caCertKeyName;
    }

    public void setIssuerStorePath(String issuerStorePath) {
        this.issuerStorePath = issuerStorePath;
    }

    public void setIssuerStorePassword(String issuerStorePassword) {
        this.issuerStorePassword = issuerStorePassword;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public void setIssuerKeyName(String issuerKeyName) {
        this.issuerKeyName = issuerKeyName;
    }

    public void setJettyStorePath(String jettyStorePath) {
        this.jettyStorePath = jettyStorePath;
    }

    /**
     * Stores a new array taken from the string; a null argument throws NullPointerException.
     */
    public void setJettyStorePassword(String jettyStorePassword) {
        this.jettyStorePassword = jettyStorePassword.toCharArray();
    }

    public void setJettyCertAlias(String jettyCertAlias) {
        this.jettyCertAlias = jettyCertAlias;
    }

    public void setJettyCertKeyAlias(String jettyCertKeyAlias) {
        this.jettyCertKeyAlias = jettyCertKeyAlias;
    }
}
