/*
 * Declares paired read and replace operations for a collection of proxy rules and for the
 * negotiate authentication settings.
 */
package unnamed;

import java.util.Collection;

import wc.proxy.authentication.NegotiateSettings;

public interface NegotiateConfigStore {

    Collection<ProxyRule> getProxyTargets();
    void setProxyTargets(Collection<ProxyRule> targets);
    
    NegotiateSettings getNegotiateSettings();
    void setNegotiateSettings(NegotiateSettings settings);
    
}
