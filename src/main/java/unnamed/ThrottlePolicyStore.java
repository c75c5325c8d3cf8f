/*
 * Declares a replaceable collection of throttle policies, together with a name and a policy id.
 */
package unnamed;

import java.util.Collection;

import wc.proxy.throttle.throttlePolicy;

public interface ThrottlePolicyStore {
    Collection<throttlePolicy> getPolicies();
    void setPolicies(Collection<throttlePolicy> policies);
    
    void setName(String name);
        
    String getName();
        
    void setPolicyId(Integer policyId);
        
    Integer getPolicyId();
    
}
