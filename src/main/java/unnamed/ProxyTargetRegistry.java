/*
 * Declares a registry of proxy rules. It lists, adds, removes and updates rules, and takes
 * priorities as an integer map. It finds rules by id, by address with optional wildcards, or by IP
 * spec with a case flag and a result cap. It also holds negotiate settings.
 */
package unnamed;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import wc.proxy.authentication.NegotiateSettings;

public interface ProxyTargetRegistry {

    List<ProxyRule> getAllTargets();

    void addTarget(ProxyRule target);
    void removeTarget(ProxyRule target);
    void updateTarget(ProxyRule target);
    void setPriorityMap(Map<Integer, Integer> priorities);

    ProxyRule getTargetById(int id);
    ProxyRule getTargetByAddress(InetAddress ip);

    List<ProxyRule> findTargetsByAddress(InetAddress address, boolean includeWildcard);
    List<ProxyRule> searchTargets(IpSpec ipSpec, boolean caseSensitive, int maxResults);

    NegotiateSettings getNegotiateSettings();
    void setNegotiateSettings(NegotiateSettings ns);
    
}
