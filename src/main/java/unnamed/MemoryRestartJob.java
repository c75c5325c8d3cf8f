package unnamed;

import wc.utils.utilShutdown;

/**
 * Restarts a service so that changed memory settings take effect.
 */
public class MemoryRestartJob extends AbstractJob
{
	//the name of this class for logging
	private static final String logSource = "jobQueueDataMemory";

	//the service that we are changing the memory for
	private ProductVersion service = null;

	/**
	 * Creates a new instance
	 */
	public MemoryRestartJob(ProductVersion service)
	{
		super(JobDefaults.getMemoryType(), 0);
		//just set it
		this.service = service;

		// The job is created disabled and exported.
		setEnabled(false);
		setExported(true);
		setDescription(JobDefaults.getMemoryChangeType());
	}
	/**
	 * Called when we are instructed to run.
	 *
	 * @return always true.
	 */
	@Override
	public boolean performJob()
	{
		String methodName = "performJob";

		// The job waits a fixed 30 seconds after the restart call and then reports true, whether
		// or not the restart took effect.
		utilShutdown.restartService(service);
		//sleep for 30 seconds
		SystemUtils.sleepQuietly(30000L);
		//always return true too
		return (true);
	}
}
