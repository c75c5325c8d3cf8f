/*
 * Decides whether a client may reach a destination name under one policy key. It looks up the
 * destination's category index, the policy's BLOCK policy named "Default" and the allow and block
 * rule ids that block resolves to. It then picks one verdict: an explicit allow match wins, then
 * an explicit block match, and otherwise the block policy's category verdict. A null or blank
 * destination is allowed without any lookup.
 */
package unnamed;

import wc.utils.logging.logging;
import wc.utils.policy.policyDataBlock;
import wc.utils.policy.PolicyAction;

public class DnsBlockManager implements PolicyFilter {
    private static final String TAG = "DnsBlockManager";
    private final DeviceAddress policyManager;
    
    public DnsBlockManager(DeviceAddress policyManager) {
        this.policyManager = policyManager;
    }
    
    public boolean isRequestAllowed(String clientIp, String server, String destination) {
        String METHOD_NAME = "isRequestAllowed";
        
        // Returning here means an empty destination never reaches the category, policy or rule
        // services, and is never blocked.
        if (destination == null || destination.isBlank())
            return true;
        
        // Category filter for this domain
        int category = wc.utils.list.listhackInterface.getInstance().getCategoryUid(destination, policyManager);
        // Default block policy
        policyDataBlock block = ServiceLocator.getPolicyBlocks(policyManager, "BLOCK").getByName("Default");
        // Explicit allow and block rules for this policy
        PolicyRule.FilterIds rules = ServiceLocator.getFilterIdResolver(policyManager).resolveBlocked(block);
        
        if (logging.getInstance().pproxyReady())
            logging.getInstance().pproxy(
                    TAG,
                        METHOD_NAME,
                    "Checking (" + clientIp + ") going to (" + destination + ") and categoryIndex (" + category + ") with block policy (" + block.uidGet() +
                        ") using key (" + policyManager + ") and " + rules);
        
        // Starts null and is assigned on every branch below, so the logging and isAllowed calls
        // after the branches always have a value.
        wc.utils.policy.PolicyAction isBlocked = null;
        // The allow rule is tested before the block rule, so a destination matching both rule ids
        // is allowed; a missing rule id skips its match call entirely.
        if (rules.hasAllowedId() && ServiceLocator.getPluginView(policyManager).getPolicy().isPolicyMatch(destination, rules.getAllowedId())) {
            if (logging.getInstance().pproxyReady())
                logging.getInstance().pproxy(TAG, METHOD_NAME, "Checking (" + clientIp + ") going to (" + destination + ") explicit allow!");
            isBlocked = wc.utils.policy.PolicyAction.ALLOW;
        } else if (rules.hasBlockedId() && ServiceLocator.getPluginView(policyManager).getPolicy().isPolicyMatch(destination, rules.getBlockedId())) {
            if (logging.getInstance().pproxyReady())
                logging.getInstance().pproxy(TAG, METHOD_NAME, "Checking (" + clientIp + ") going to (" + destination + ") explicit block!");
            isBlocked = wc.utils.policy.PolicyAction.BLOCK;
        } else {
            // With no explicit match, the default block policy decides from the category index and
            // the destination name.
            isBlocked = block.isCategoryBlocked(category, destination);
        }
        
        if (logging.getInstance().pproxyReady())
            logging.getInstance().pproxy(TAG, METHOD_NAME, "Checking (" + clientIp + "), catIndex (" + category + "), isBlocked(" + isBlocked.toString() + ")");
        
        return isBlocked.isAllowed();
    }
    
}
