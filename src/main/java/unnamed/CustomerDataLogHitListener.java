/*
 * Routes each web log hit to per-customer consumers chosen by customer data flags. While any of
 * the three features is on, the hit's bytes are counted and active transaction mapping is fed. The
 * alert notifier and lifecycle listener receive only hits that pass the bad, vendor and local
 * filter.
 */
package unnamed;

public class CustomerDataLogHitListener implements RequestHandler {

    @Override
    public void handle(WebLogRecord hit) {
        boolean isAlert = ServiceLocator.getDataBooleanOr(hit.getIdentityKey(), ServiceLocator.DataScope.CUSTOMER_DATA, "REPORTING", false);

        boolean isKeyword = ServiceLocator.getTransactionMapper(hit.getIdentityKey()).isActive();

        // When the customer data holds no value for this key, the quota flag follows the alert
        // flag.
        boolean isQuota = ServiceLocator.getDataBooleanOr(hit.getIdentityKey(), ServiceLocator.DataScope.CUSTOMER_DATA, "IMPORTING_DASHBOARD", isAlert);

        // A hit is bad when its status is "407", its action is not permitted, or its action is
        // blocked.
        int isBad = hit.getStatusCode().equals("407") || !hit.getAction().isPermitted()
                || hit.getAction().isBlocked() ? 1 : 0;

        boolean isAllRequests = Boolean.parseBoolean(System.getProperty("wc.proxy.logging.allrequests.enabled", "false"));

        if(isAlert || isKeyword || isQuota) {
            if(hit.getBytes() > 0) {
                ConnectionCounter.getInstance().addCount(hit.getId(), hit.getBytes());
            }

            if(isKeyword) {
                ServiceLocator.getTransactionMapper(hit.getIdentityKey()).fromLogEntry(hit);
            }

            // Bad hits pass only when the system property is set to "true"; vendor-address and
            // local hits never pass.
            if((isBad == 0 || isAllRequests) 
            && !ConnectionInfo.isVendorIp(hit.getClientAddress()) 
            && !hit.isLocal()
            ) {
                if(isAlert) {
                    ServiceLocator.getMessageNotifier(hit.getIdentityKey()).onEntry(hit);
                }

                if(isQuota) {
                    ServiceLocator.getLifecycleListener(hit.getIdentityKey()).onRecord(hit);
                }
            }
        }
    }
    
}
