/*
 * Declares operations over throttle policies: listing, lookup by id, adding and removing. It also
 * covers a label, a selected policy id, a rate and the active policy, plus reset and commit calls
 * and creating and counting windows.
 */
package unnamed;

import java.util.List;

import wc.proxy.throttle.throttlePolicy;

public interface ThrottlePolicyRegistry {

    List<throttlePolicy> getPolicies();
    
    throttlePolicy getPolicyById(Integer policyId);
    
    void addPolicy(throttlePolicy policy);

    void removePolicy(throttlePolicy policy);    
    
    void setLabel(String label);
        
    String getLabel();
    
    GroupingStrategy getThrottleState();
        
    void setPolicyId(Integer policyId);
        
    Integer getPolicyId();

    void setRate(double rate);
    
    throttlePolicy getActivePolicy();   
    
    void reset();
    void commit();
    
    BandwidthThrottle2 createWindow(int period, long value);
    int getWindowCount();
    
}
