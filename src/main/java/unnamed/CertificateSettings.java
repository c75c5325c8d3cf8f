package unnamed;

import wc.utils.utilProductPaths;

/**
 * Where the instance certificate of this server is kept: the PKCS12 store beside the database
 * files, its password, the alias of the instance key and the name of the CA certificate entry.
 */
public class CertificateSettings {

    public String getJettyStorePath() {
        return System.getProperty("wc.instance.keystore.path", utilProductPaths.createDbPath("InstanceKeyStore"));
    }

    public char[] getJettyStorePassword() {
        return System.getProperty("wc.instance.keystore.password", "changeit").toCharArray();
    }

    public String getJettyCertKeyAlias() {
        return "instance";
    }

    public String getCaCertName() {
        return "ca";
    }
}
