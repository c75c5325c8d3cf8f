package unnamed;

import java.util.Objects;

/**
 * Contains the information about proxy server that processed the request.
 */
public class CompanyInfo {
    private static final String CLASS_NAME = "CompanyInfo";
    /**
     * The identifier of the company/source for the configuration
     * of the proxy server.
     */
    private String identityKey;
    /**
     * The port number of the proxy server.
     */
    private int proxyPort;
    /**
     * The pairing code of the link a record came through (set on records received from a paired
     * server), matched by the real-time monitor's user filter.
     */
    private String tag;

    public String getIdentityKey() {
        return identityKey;
    }

    public void setIdentityKey(String identityKey) {
        this.identityKey = identityKey;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "CompanyInfo{" + "identityKey=" + identityKey + ", proxyPort=" + proxyPort + '}';
    }

    /**
     * The port is added as is, so two records that differ only in port get different hashes.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.identityKey);
        hash = 67 * hash + this.proxyPort;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CompanyInfo other = (CompanyInfo) obj;
        if (this.proxyPort != other.proxyPort) {
            return false;
        }
        return Objects.equals(this.identityKey, other.identityKey);
    }
    
    
}
