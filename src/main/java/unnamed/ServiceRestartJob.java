/*
 * Restarts the service as a job, recording a successful result before asking utilShutdown for the
 * restart, so the result is set even if the restart ends this process.
 */
package unnamed;

import wc.cf.server.cfsCfgMaster;
import wc.utils.utilShutdown;

/**
 * job for restarting the service
 * 
 */
public class ServiceRestartJob extends AbstractJob
{
    
    private final String jobName = "jobQueueDataRestartService";

    public ServiceRestartJob()
    {
        super(JobDefaults.getSystemType(),0);
    }
    
    @Override
    public boolean performJob()
    {
        setResultStatus(true);
        setResultDescription("Restarting service.");
        utilShutdown.restartService(cfsCfgMaster.productInfo);
        return(true);
    }
}
