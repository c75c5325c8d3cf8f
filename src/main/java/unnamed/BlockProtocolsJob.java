/*
 * Wraps an import operation in a queued job that starts disabled. performJob runs the import, and
 * only when it succeeds clears the directory's dynamic data, runs the optional block-protocol job
 * and pushes files to secondary arrays. initBlockProtocols must be called before performJob for
 * the block-protocol step to run.
 */
package unnamed;

import wc.utils.array.array;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

public class BlockProtocolsJob extends AbstractJob {

	private final String jobName = "jobQueueDataGroupsAndIds";

	private MasterOperation importResult = null;
	private BlockProtocolJob blockProtocolsJob = null;
	
	public BlockProtocolsJob(MasterOperation importResult) {
		super(JobDefaults.getGaiType(), 0);
		setEnabled(false);
		this.importResult = importResult;
		setDescription(JobDefaults.getGroupsAndIdsType());
	}

	/**
	 * Do the configured work for this job.
	 * @return always true.
	 */
	@Override
	public boolean performJob() {
		final String methodName = "performJob";

		if (importResult != null) {
			if (!importResult.run()) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(jobName, methodName, "ERROR: The job failed to complete successfully. Msg("
							+ importResult.getStatusMessage() + ")");
				}
			} else {
				GaiDirectory.resetDynamicData();
				// Stays null, and this step is skipped, unless initBlockProtocols ran before
				// performJob.
				if (blockProtocolsJob != null) {
					blockProtocolsJob.performJob();
				}
				if (array.getInstance().hasSecondaries()){
					GaiDataCommands gac = new GaiDataCommands();
					gac.sendGaiFiles(array.getInstance().arraysCommGet());
				}
			}
		}

		// Reached on every path, including a failed or absent import, whose outcome then appears
		// only in the error log.
		setResultStatus(true);
		setResultDescription("Successfully reset & reloaded Groups and IDs");
		return true;
	}

	/**
	 * Get the percent completed for the job.
	 * @return The percent done the work is.
	 */
	@Override
	public int getPercent() {
		final String methodName = "getPercent";
		int percent = super.getPercent();

		if (importResult != null) {
			percent = importResult.getProgress();
		}

		// Caps progress below 100 only when it overshoots; e.g. a reported 150 becomes 99, while
		// exactly 100 passes through unchanged.
		if (percent > 100) percent = 99;

		return percent;
	}

	public final void initBlockProtocols() {
		this.blockProtocolsJob = new BlockProtocolJob(getOwner(), utilProductPaths.createDbPath("blockprotocols.cfg"));
	}
}
