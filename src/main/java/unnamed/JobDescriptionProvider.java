package unnamed;

import wc.cf.server.cfsJobRequestData;
import wc.utils.jobqueue.jobQueue;

/**
 * What the job queue pages tell of the running job: its own description, or the status of the
 * report engine while a report or an import runs; and whether a job ran out of memory.
 */
public final class JobDescriptionProvider
{
	private JobDescriptionProvider()
	{
	}

	/**
	 * @return true unless the running job is a report request, whose engine status tells more
	 */
	public static boolean useJobDescriptions()
	{
		return !( jobQueue.getInstance().getCurrentRunningData() instanceof cfsJobRequestData );
	}

	/**
	 * @return the current message of the report engine of the running job, or its description
	 */
	public static String getStatusDescription()
	{
		final AbstractJob job = jobQueue.getInstance().getCurrentRunningData();
		if ( job instanceof cfsJobRequestData && ( (cfsJobRequestData) job ).monitorGet() != null )
			return ( (cfsJobRequestData) job ).monitorGet().getCurrentMessage();
		return job == null ? "" : job.getDescriptionWithDependencies();
	}

	/**
	 * @return true when the running report request stopped for lack of memory
	 */
	public static boolean hasMemoryError()
	{
		final AbstractJob job = jobQueue.getInstance().getCurrentRunningData();
		return job instanceof cfsJobRequestData && ( (cfsJobRequestData) job ).resultsGet() != null
				&& ( (cfsJobRequestData) job ).resultsGet().getStatus() == ReportJobResults.JobStatus.OUT_OF_MEMORY;
	}

	/**
	 * Sends the mail of a job error through the given mail server.
	 */
	public static void sendMail( String subject, String body, String server, int port, String from, String to, String user, String password )
	{
		try
		{
			MailSender.send( server, String.valueOf( port ), from, user, password, to, subject, body, null );
		}
		catch ( EmailException.MailException e )
		{
			wc.utils.logging.loggingEvent.systemError( "Unable to send job error mail: " + e );
		}
	}
}
