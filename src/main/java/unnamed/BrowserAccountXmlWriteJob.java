/*
 * A queued job of the saving-accounts type whose run writes every in-memory access account to disk
 * and records success or failure as its result status and description.
 */
package unnamed;

/**
 * Job specifically for saving Access Accounts data to disk.
 *
 */
public final class BrowserAccountXmlWriteJob extends AbstractJob {
    private final String jobName = "jobQueueDataBrowserUserAccountXmlWrite";
    
    public BrowserAccountXmlWriteJob() {
        super(JobDefaults.getSavingAccountsType(), 0);
        final String methodName = "constructor";

        super.setDescription(JobDefaults.getSavingAccountInfoType());
    }

    @Override
    public boolean performJob() {

        final String methodName = "performJob";
        // The writer reports progress back to this job because it is the running job of this type.
        boolean saved = BrowserAccountXmlWriter.writeAccountsXml();
        setResultStatus(saved);
        setResultDescription(saved ? "Successfully saved Access Accounts data to disk" : "Failed to save Access Accounts data to disk");

        return saved;
    }
}
