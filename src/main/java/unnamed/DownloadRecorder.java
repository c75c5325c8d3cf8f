package unnamed;

import wc.utils.logging.loggingEvent;

/**
 * Records the outcome of each download in the system event log.
 */
public final class DownloadRecorder
{
	private DownloadRecorder()
	{
	}

	public static void record(String triggerType, String jobType, String url, boolean success)
	{
		loggingEvent.system("DownloadRecorder", jobType + " download (" + triggerType + ") of " + url + (success ? " succeeded" : " failed"));
	}
}
