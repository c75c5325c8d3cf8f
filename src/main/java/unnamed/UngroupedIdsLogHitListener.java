/*
 * For permitted, uninspected and unblocked hits, and only while BrowserConnection.debugMode is on,
 * adds the hit's id under the ungrouped node when the directory tree has no such name and the
 * client is not a vendor address. On non-cloud products with protocol blocking enabled, it then
 * enqueues a protocol-blocking job unless a job of the GAI type is already queued. In cloud
 * products a hit without an identity key is only logged.
 */
package unnamed;

import wc.cf.server.cfsCfgMaster;
import wc.utils.jobqueue.jobQueue;
import wc.utils.utilProductPaths;

public class UngroupedIdsLogHitListener implements RequestHandler {

    private static final String COMPONENT_NAME = "UngroupedIDsLoghitAction";

    @Override
    public void handle(WebLogRecord hit) {
        if(hit.getAction().isInspected() || hit.getAction().isBlocked() || !hit.getAction().isPermitted()) {
            return;
        }

        if(!BrowserConnection.debugMode) {
            return;
        }

        // Non-cloud products proceed even with a null identity key; only cloud products require
        // one.
        if(null != hit.getIdentityKey() || !cfsCfgMaster.productInfo.isCloud()) {
            final AccountService certificates = ServiceLocator.getAccountService(hit.getIdentityKey());

            GaiDirectInterfaceWrapper gaitree = new GaiDirectInterfaceWrapper(certificates);

            if(!gaitree.hasName(hit.getId()) && !ConnectionInfo.isVendorIp(hit.getClientAddress())) {

                // If the ungrouped node is missing, no record is added, but the blocking job below
                // is still considered.
                GaiUser ungrouped = gaitree.getNodeByUid(GaiDirectInterfaceWrapper.getUngroupedUid());
                if(null != ungrouped) {
                    // The record copies the ungrouped node's properties, then sets the hit's id as
                    // name, uid "0" and fullname "-".
                    GaiRecord record = ungrouped.toGaiProperties();
                    record.putField("name", hit.getId());
                    record.putField("uid", "0");
                    record.putField("fullname", "-");
                    certificates.newAddOperation(record).provide();
                }

                // The queue check looks for a GAI-type job, while the job enqueued here is built
                // with the system type and the blockprotocols.cfg path.
                if(cfsCfgMaster.productInfo.isProtocolBlockingEnabled() && !cfsCfgMaster.productInfo.isCloud() && !jobQueue.getInstance().isJobEnqueued(JobDefaults.getGaiType())) {
                    BlockProtocolJob job = new BlockProtocolJob(JobDefaults.getSystemType(), utilProductPaths.createDbPath("blockprotocols.cfg"));
                    jobQueue.getInstance().enqueue(job, true);
                }

            }

        } else {
            if(AppLogger.getInstance().isErrorEnabled())
                AppLogger.getInstance().error(COMPONENT_NAME, "addToUngroupedIds", "ERROR: Unable to add id(" + hit.getId() + ") to Ungrouped Ids in cloud, null IdentityKey");
        }
    }    
    
}
