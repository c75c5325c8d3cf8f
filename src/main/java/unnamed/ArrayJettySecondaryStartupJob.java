/*
 * Runs on a secondary array member and tells the configured primary that this box has started, via
 * ArrayCommands.notifyOfStartup. With no primary configured it marks its result failed instead.
 * The log callback only records whether the notification reached the primary.
 */
package unnamed;

import wc.utils.array.array;
import wc.utils.logging.logging;

/**
 * Notifies the primary that this box has started up.
 */
public class ArrayJettySecondaryStartupJob extends AbstractJob implements CommLog
{
	private final String logSource = "jobQueueDataArrayJettySecondaryStartup";

	public ArrayJettySecondaryStartupJob()
	{
		super(JobDefaults.getArrayType(),0);
	}


	@Override
	public synchronized void log(String sourceAddr, CommMessage msg, RequestArgs arg, HttpResponse2 result, String err)
	{
		String me = "communicationComplete";

		if(err != null)
		{
			if(logging.getInstance().pminReady())
				logging.getInstance().pmin(logSource, me, "ERROR: Could not communicate restart complete to "+sourceAddr+". "+err);
		}
		else
		{
			if(logging.getInstance().pminReady())
				logging.getInstance().pmin(logSource, me, "Restart job added for ("+sourceAddr+"), wait for it's notification.");
		}
	}


	@Override
	public boolean performJob()
	{
		String me = "performJob";

		// performJob returns true on both paths; failure shows only through the result status and
		// description.
		if(array.getInstance().primaryGet() == null)
		{
			if(logging.getInstance().perrReady() )
			{
				logging.getInstance().perr(logSource, me,"ERROR: No primary configured on this box ("+array.getInstance().toString()+")" );
			}

			setResultStatus(false);
			setResultDescription("ERROR: No primary configured.");
		}
		else
		{
			//if we are secondary, notify our primary that we are ready
			ArrayCommands commands = new ArrayCommands();
			commands.notifyOfStartup();
		}

		return true;
	}
}
