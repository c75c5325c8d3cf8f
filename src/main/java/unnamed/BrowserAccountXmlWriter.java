/*
 * Writes every account held by BrowserUserAccountManager to the accounts file under the product db
 * path as one XML document. The document is a <top> element that wraps each account's toXml
 * output, one account per line. When the job queue's running job has the saving-accounts type, its
 * percent is raised after each account. Any exception, including a write error found after the
 * closing tag, is logged and turned into a false return, and the writer is closed in every case.
 */
package unnamed;

import java.io.IOException;
import java.io.PrintWriter;

import wc.browser.accounts.browserUserAccountData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
 * Class for saving all access accounts that are currently stored in memory to disk.
 *
 */
public final class BrowserAccountXmlWriter {
    private static final String writerName = "browserUserAccountXmlWriter";
    private static final String dbPath = utilProductPaths
                                            .createDbPath(BrowserUserAccountManager.getAccountsFileName());

    /**
     * Saves access accounts that are currently stored in memory to disk.
     * @return false when the accounts file could not be written
     */
    public static boolean writeAccountsXml() {

        final String methodName = "method";

        // Only a running job of the saving-accounts type gets progress updates; any other current
        // job is set aside so it is left untouched.
        AbstractJob currentJob = jobQueue.getInstance().getCurrentRunningData();
        if (currentJob == null || (!(currentJob.getType().equals(JobDefaults.getSavingAccountsType())))) {
            currentJob = null;
        }

        PrintWriter outFile = null;
        try {
            // Opening a PrintWriter on a file path creates or truncates the file, so a failure
            // partway through leaves an incomplete file on disk.
            outFile = new PrintWriter(dbPath, LocaleUtil.getUtf8Name());
            outFile.println("<top>");
            
            final int accCount = BrowserUserAccountManager.getInstance().getAccountCount();
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(writerName, methodName,
                        "writing a total of (" + accCount + ") access accounts");
            }


            int currAccount = 1;
            for (browserUserAccountData obj : BrowserUserAccountManager.getInstance()
                                                                       .getAccounts()) {
                outFile.println(obj.toXml());
                if (accCount > 0) {
                    if (currentJob != null) {
                        // The multiplication comes before the integer division, so with 3 accounts
                        // the job goes to 1*100/3 = 33, then 66, then 300/3 = 100.
                        currentJob.setPercent(currAccount++ * 100 / accCount);
                        continue;
                    }
                    if (currentJob != null) {
                        currentJob.setPercent(100);
                    }
                }

            }
            outFile.println("</top>");
            // PrintWriter swallows IOExceptions, so checkError is the only way a failed write
            // shows up; throwing here sends it to the false path.
            if (outFile.checkError()) {
                throw new IOException("Error while writing accounts file");
            }
            outFile.close();
            return true;
        } catch (Exception ioex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(writerName, methodName,
                        "Unable to Write to file("
                                + BrowserUserAccountManager.getAccountsFileName() + ")");
            }

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(writerName, methodName, ioex);
            }
            return false;
        } finally {
            if (null != outFile)
                outFile.close();
        }
    }

}
