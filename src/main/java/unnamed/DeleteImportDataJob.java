package unnamed;

import java.nio.file.Paths;
import java.util.Optional;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.loggingEvent;

/**
 * Removes what was imported from one logfile from the metric store, so the logfile can be imported
 * again: the records whose source is the logfile go, the logfile's import times are cleared, and
 * for downloaded logs (Office 365) the downloaded copy goes too.
 */
public class DeleteImportDataJob extends AbstractJob {
	private final LogfileImportData logfile;
	private final cfsCfgMaster config;
	private final String tmpDirectory;
	private final String accountKey;
	private final Optional<String> metricIndex;
	private final boolean deleteTmpDirectoryTree;

	/**
	 * @param tmpDirectory where downloaded logs are kept
	 * @param accountKey the account the records were imported for
	 * @param metricIndex the index the records are in, or empty for the default index
	 * @param deleteTmpDirectoryTree also delete the downloaded copy of the logfile
	 */
	public DeleteImportDataJob(String type, int priority, LogfileImportData logfile, cfsCfgMaster config, String tmpDirectory,
			String accountKey, Optional<String> metricIndex, boolean deleteTmpDirectoryTree) {
		super(type, priority);
		this.logfile = logfile;
		this.config = config;
		this.tmpDirectory = tmpDirectory;
		this.accountKey = accountKey;
		this.metricIndex = metricIndex;
		this.deleteTmpDirectoryTree = deleteTmpDirectoryTree;
	}

	@Override
	public boolean performJob() {
		try {
			String result = new DeleteLogDataTask(Paths.get(logfile.getFullPath()), metricIndex, accountKey).call();
			if (result == null || result.startsWith("ERROR")) {
				loggingEvent.systemError("Unable to remove the imported data of " + logfile.getFullPath() + ": " + result);
				return false;
			}
			logfile.clearImportTimes();
			if (deleteTmpDirectoryTree && tmpDirectory != null) {
				FileHelper.deleteRecursive(Paths.get(tmpDirectory, logfile.getName()).toString());
			}
			if (config != null) {
				cfsCfgMaster.xmgr.putConfiguredData();
			}
			return true;
		} catch (Exception e) {
			loggingEvent.systemError("Unable to remove the imported data of " + logfile.getFullPath() + ": " + e);
			return false;
		} finally {
			logfile.clearInUse();
		}
	}
}
