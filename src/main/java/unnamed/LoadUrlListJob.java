package unnamed;

import wc.cf.server.cfsCfgMaster;
import wc.utils.list.listhackInterface;

/**
 * Loads the URL list.
 */
public class LoadUrlListJob extends AbstractJob
{
	//my log source
	private final String logSource = "jobQueueDataLoadList";

	//the configuration class
	private cfsCfgMaster config = null;
	//my server id
	private int serverId = -1;

	/**
	 * Creates a new instance
	 */
	public LoadUrlListJob()
	{
		super(JobDefaults.getListType(), 0);
		setDescription(JobDefaults.getUrlListLoadType());
	}
	/**
	 * Called when we are instructed to run.
	 *
	 * @return always false.
	 */
	@Override
	public boolean performJob()
	{
		// setConfig must be called before running: config starts null and is dereferenced below.
		// serverId stays -1 unless setServerId was called.
		String methodName = "performJob";

		int 			lastPercent 	= 0;

		//load up the urllist
		config.loadList(Integer.valueOf(serverId));

		//now see if it went or not
		if ((listhackInterface.getInstance().isListLoaded()) &&
			((listhackInterface.getInstance().isListOk()) || (listhackInterface.getInstance().hasListWarning())))
		{
			// Success needs isListLoaded() true plus either isListOk() or hasListWarning() true.
			setResultStatus(true);
			setResultDescription("Successfully loaded the Examplesoft URL List");
			// the stored policies (policies.xml) are read once the list they are pushed into is loaded
			PolicyManager.getInstance().resetToDefaultsIfIdle();
		}
		else
		{
			setResultStatus(false);
			setResultDescription("Failed to loaded the Examplesoft URL List");
		}
		// Returns false even on success; the outcome is carried only by the result status and
		// description.
		return (false);
	}

	/**
	 * Sets the configuration object.
	 */
	public final void setConfig(cfsCfgMaster config)
	{
		this.config = config;
	}
	/**
	 * Sets the id of the server that I am loading.
	 */
	public final void setServerId(int serverId)
	{
		this.serverId = serverId;
	}
	/**
	 * Gets the configuration object.
	 */
	public final cfsCfgMaster getConfig()
	{
		return (config);
	}
	/**
	 * Gets the id.
	 */
	public final int getServerId()
	{
		return (serverId);
	}
	/**
	 * Gets the job name
	 */
	public final static String getJobName()
	{
		return (JobDefaults.getListType());
	}
}
