package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import wc.cf.server.cfsCfgMaster;
import wc.cf.server.cfsJobRequestData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.xml.xmlLogfiles;

/**
 * A job that finds the logs to import and queues an import job for each of them.
 */
public class ImportLogsJob extends AbstractJob
{
	private static final String logSource = "jobQueueDataImports";

	//the result of adding a job to the job queue.
	private int lastEnqueueResult = -1;

	/**
	 * Creates a new instance
	 */
	public ImportLogsJob()
	{
		super(JobDefaults.getImportSyncType(), 1);
		setDescription(JobDefaults.getImportSearchType());
	}

	/**
	 * Called when we are instructed to run.
	 *
	 * @return true if the logs were imported.
	 */
	@Override
	public boolean performJob()
	{
		String methodName = "performJob";
		// The status always mirrors importLogs, which also returns true when nothing was queued,
		// so "Successfully imported logfiles" can mean no job was added.
		boolean success = importLogs();
		//set the status
		if (success)
		{
			setResultStatus(true);
			setResultDescription("Successfully imported logfiles");
		}
		else
		{
			setResultStatus(false);
			setResultDescription("Failed to import logfiles");
		}
		return (success);
	}

	/**
	 * Finds the logs to import within the current time frame and queues an import job
	 * for each log that is not already in the job queue. If there is nothing to import
	 * a warning is logged and, if enabled, mailed to the administrator.
	 *
	 * @return true if a job was queued or there was nothing to import, false otherwise
	 */
	private boolean importLogs()
	{
		String methodName = "importLogs";
		//our return status
		boolean result = false;
		/*
		 * This string buffer contains information about the import logs job. It
		 * could be a lot of data...all of it is logged as import data.
		 */
		final StringBuilder builder = new StringBuilder();

		builder.append("\n=========================================================");
		// The logfiles xml is refreshed only when the setting is on; the validation run below
		// happens either way.
		if (cfsCfgMaster.settings.isLogfileUpdateEnabled())
		{
			//update the information within the logfiles xml file
			cfsCfgMaster.xmgr.updateLogfilesInformation(this);
		}

		/*
		 * Use a logfile validation job to synchronize the new data only.
		 */
		LogfileValidationJob job = new LogfileValidationJob(CfsData.cfsConfig, null, false);
		// The null list resolves to the Vector overload, the more specific one, so no copy is
		// attempted. With false the job runs lookupStartAndStopTimes, which loads the logs to read
		// itself when its list is null. Making this job the owner means cancelling this job also
		// stops the validation loop.
		job.setOwner(this);
		// Runs inline in this thread, not through the queue, so the recorded times it sets are in
		// place before the logs to import are picked below. Its return value is not checked.
		job.performJob();

		//pick the time bounds to use
		List bounds = CfsData.cfsConfig.getImportScheduleTime() == -2
				? TimeUtils.getRollingTimeBounds() : TimeUtils.getTimeBounds();

		// The bounds list holds start at index 0 and stop at index 1; a non-Long element throws
		// ClassCastException here.
		long startTime = (Long)bounds.get(0);
		long stopTime = (Long)bounds.get(1);

		// Trial mode replaces both bounds, so it always overrides the choice of rolling or fixed
		// bounds made above.
		if (CfsData.cfsConfig.isTrialMode())
		{
			if (cfsCfgMaster.importDataDeleteTime > -1)
			{
				startTime = TimeUtils.getCutoffTime(cfsCfgMaster.importDataDeleteConstraint);
			}
			else
			{
				// With no delete time configured, a fixed early start makes every recorded log
				// fall inside the window.
				startTime = TimeUtils.parseDate(
						"01:Jan:1980:12:00:00:" + TimeUtils.START_TIME_SUFFIX);
			}
			stopTime = TimeUtils.stopTimeFor(TimeUtils.currentTime());
		}

		//print out knowledge of log import start and stop times
		loggingEvent.importData("timeframe \""
				+ TimeUtils.formatTime(startTime) + "\" to \""
				+ TimeUtils.formatTime(stopTime) + "\"");

		/*
		 * Get all the logs to import in the chosen time frame. Then check them against
		 * the job queue to find the ones that are not already there.
		 */
		builder.append("\nGetting logs to import from \"")
				.append(TimeUtils.formatTime(startTime)).append("\" to \"")
				.append(TimeUtils.formatTime(stopTime)).append("\"");
		// Capture the time in a final variable, since filters need to reference them.
		final long finalStopTime = stopTime;
		//now get the logs to import. apply a filter for type "all"
		final List entries = cfsCfgMaster.xmgr.getLogsToImport("all",
				startTime, stopTime).stream()
				//if rolling date range and this one overlaps into the next hour, filter it.
				.filter(newdata -> {
					// Applies only with the same -2 test used for the bounds. A log whose last
					// record is at or after the stop time is dropped and noted in the builder.
					// finalStopTime exists because stopTime is reassigned above and so cannot be
					// captured by the lambda.
					if (CfsData.cfsConfig.getImportScheduleTime() == -2
					&& newdata.getLastRecordedTime() >= finalStopTime)
					{
						builder.append("\nExcluding \"")
								.append(newdata.getName()).append("\" because it overlaps into next hour. ")
								.append(TimeUtils.formatTime(newdata.getLastRecordedTime()));
						return false;
					}
					return true;
				})
				//sort em
				.sorted()
				//add em all to the list
				.collect(Collectors.toList());

		// entries is a raw List and its elements are cast to LogfileImportData below. The sort step
		// needs them to be comparable.
		builder.append("\nFound \"").append(entries.size()).append("\" logs to import:");
		// Also create a list of just the names.
		final Set<String> set = new HashSet<>();
		// Spin through the logs we need to queue.
		for (final Object entriesItem : entries)
		{
			final LogfileImportData entry = (LogfileImportData)entriesItem;
			builder.append("\n\t").append(entry.getFullPath()).append("(").append(entry.getStatusName()).append(") - (")
					.append(TimeUtils.formatTime(entry.getFirstRecordedTime())).append(":").append(TimeUtils.formatTime(entry.getLastRecordedTime())).append(") - (")
					.append(TimeUtils.formatTime(entry.getFirstImportedTime())).append(":").append(TimeUtils.formatTime(entry.getLastImportedTime())).append(")");
			// Add to the list.
			set.add(entry.getFullPath());
		}
		builder.append("\n-----------------------------\n");
		builder.append("\nJobQueue: \n");
		// The whole job queue is dumped into the import log, which can make the entry long.
		builder.append(jobQueue.getInstance().toString());
		builder.append("\n-----------------------------\n");
		// Now we have a list of the logs that need to be read. Verify we have some.
		if (!set.isEmpty())
		{
			//remove the logs that are already in the job queue
			jobQueue.getInstance().getMissingImportLognames(set);

			// The return of getMissingImportLognames is not used, so any narrowing has to happen
			// in set itself. Duplicate paths have already collapsed, so this count can be smaller
			// than entries.size().
			builder.append("\n\"").append(set.size()).append("\" logs not in the queue already:");
			for (Object element : set)
			{
				final String logName = (String)element;
				builder.append("\n\t").append(logName);

			}
		}
		builder.append("\n-----------------------------\n");
		//If some logs are left to import, add them to the job queue.
		if (!set.isEmpty() || isCancelled())
		{
			// This branch is also taken when the job is cancelled with an empty set. That skips
			// the no-logs warning and mail, and the loop then queues nothing, so result stays
			// false.
			if (logging.getInstance().pminReady())
			{
				logging.getInstance().pmin(logSource, methodName, "number of raw logs to import(" + set.size() + ")");
			}

			Collections.sort(entries);

			// Spin through each of the logs that need to be added to the queue.
			for (final Object entriesItem : entries)
			{
				// Cancellation is checked before each enqueue. Jobs already queued stay in the
				// queue.
				if (isCancelled())
				{
					builder.append("\n\tCancelled while trying to enqueue \"")
							.append(((LogfileImportData)entriesItem).getFullPath()).append("\"");
					break;
				}
				final LogfileImportData utilLogfileData = (LogfileImportData)entriesItem;
				//if our set does not have this log, do not add it to the job queue
				if (!set.contains(utilLogfileData.getFullPath()))
				{
					// The entry's path was removed from the set, or was never added, so it is not
					// queued again.
					continue;
				}
				// The enqueue does not block. lastEnqueueResult keeps only the outcome of the most
				// recent entry.
				lastEnqueueResult = enqueueImportJob(false, utilLogfileData, "admin", "Administrator");
				builder.append("\n\tQueued \"").append(utilLogfileData.getFullPath())
						.append("\" with a result of \"").append(lastEnqueueResult).append("\"");
				//if result is created or in the queue
				if (lastEnqueueResult != -1)
				{
					// One accepted entry (0 or 1) is enough for success; only when every enqueue
					// returns -1 does the job fail.
					result = true;
				}
			}
		}
		//We had nothing to add to the queue but send a PSAP.
		else
		{
			// Nothing new to queue still counts as success, because result is set to true at the
			// end of this branch.
			if (logging.getInstance().pminReady())
			{
				logging.getInstance().pmin(logSource, methodName, "there are no logs to import. it is possible all data has been imported already.");
			}
			final StringBuffer buffer = new StringBuffer();
			buffer.append("\n");
			buffer.append("The automatic Import data process found no \"new\" logfiles to import.");
			buffer.append("\n");
			buffer.append("Please check your Import data screens to verify that this was an expected result.");
			buffer.append("\n");

			if (logging.getInstance().psapReady())
			{
				logging.getInstance().psap(logSource, methodName, buffer.toString());
			}
			// The mail goes out only in evaluation mode. Its subject is "[product name: ]system
			// name : Automatic Import Data Warning".
			if (CfsData.cfsConfig.isEvaluationMode())
			{
				final StringBuffer emailBuffer = new StringBuffer();
				// The product prefix is added only when emailServerNameGet() is true and the
				// product name differs from the vendor name, a space, and the product line joined
				// together.
				if ((CfsData.cfsConfig.emailServerNameGet()) &&
						(!CfsData.cfsConfig.getProductName().equals(cfsCfgMaster.settings.getVendorName()
								+ " " + cfsCfgMaster.settings.getProductLine())))
				{
					emailBuffer.append(CfsData.cfsConfig.getProductName());
					emailBuffer.append(": ");
				}
				emailBuffer.append(cfsCfgMaster.settings.getSystemName());
				emailBuffer.append(" : ");
				//now go for the specific message
				emailBuffer.append("Automatic Import Data Warning");

				try
				{
					// A mail failure is only logged; it does not change the result.
					MailSender.sendMail(CfsData.cfsConfig.emailAddressAdministratorToGet(), emailBuffer.toString(), buffer.toString());
				}
				catch (EmailException.MailException mailException)
				{
					if (logging.getInstance().perrReady())
					{
						logging.getInstance().perr(logSource, methodName,
								"ERROR:email to customer failed. msg(" + buffer.toString() + "). " + mailException);
					}
				}
			}
			//set the return code
			result = true;
		}
		builder.append("\n=========================================================\n");
		// The builder is written as a single importData event at the end, so an exception thrown
		// earlier leaves none of it logged.
		loggingEvent.importData(builder.toString());
		return (result);
	}

	/**
	 * Attempts to queue a request to import data.
	 *
	 * @param blocking
	 * 		Whether to wait on the job queue.
	 * @param logSpecification
	 * 		The specification of the log to import.
	 * @param owner
	 * 		The authenticated user making the request.
	 * @param requestIdentity
	 * 		The request identity.
	 *
	 * @return -1 Not created; 0 Created; 1 Queued
	 */
	public final static int enqueueImportJobByName(boolean blocking, String logSpecification, String owner, String requestIdentity)
	{
		//method name
		String methodName = "enqueueImportJob(String)";
		//get this data
		int result = -1;
		/*
		 * Expect the logName_logSuffix type format. We also need
		 * to handle a plain version.
		 */
		// Break into an array
		final String[] strAry = logSpecification.split("_",2);
		// Get the logName.
		final String logName = strAry[0];
		// Default the suffix to null.
		String suffix = null;
		// Was a suffix found?
		if (strAry.length > 1) {
			// Only the first underscore splits. "web_a_b" gives name "web" and suffix "a_b"; a
			// name with no underscore uses the one-argument lookup.
			suffix = strAry[1];
		}

		//get from xml data instead of disk.
		LogfileImportData utilLogfileData = null;
		// Was a suffix found?
		if (suffix == null) {
			utilLogfileData = cfsCfgMaster.xmgr.getUtilLogfileData(logName);
		} else {
			utilLogfileData = cfsCfgMaster.xmgr.getUtilLogfileData(logName, suffix);
		}
		//if we have it, queue it
		if (utilLogfileData != null)
		{
			// When no record is found, the result stays -1 and nothing is queued.
			result = ImportLogsJob.enqueueImportJob(blocking, utilLogfileData, owner, requestIdentity);
		}
		else
		{
			if (logging.getInstance().perrReady())
			{
				logging.getInstance().perr(logSource, methodName, "ERROR: Could not obtain uld for (" + logSpecification + ")");
			}
		}
		return result;
	}

	/**
	 * Gets the customer name or prefix.
	 *
	 * @param utilLogfileData
	 * 		The logfile record to return information about.
	 *
	 * @return Returns the serial number (for single customer) or customer name (for multi-customer).
	 */
	public static String getCustomerName(LogfileImportData utilLogfileData)
	{
		// If it is not multi-customer, use the serial.
		if(!cfsCfgMaster.settings.isMultiCustomer()) {
			// In single-customer mode the entry is not read; every log gets the same serial.
			return DeviceAddress.fourSerial.getSerialNumber();
		}
		// The customer is the parent folder of the log's path. For example, "/logs/custA/proxy"
		// gives "custA". A path with no parent makes getParent() null, and this throws.
		final Path logFolder = Paths.get(utilLogfileData.getPath());
		// The customer name will be the folder name above this one. Get that as the file name.
		final String customerName = logFolder.getParent()
				.getFileName().toString();
		// Write some debuggin'.
		if (logging.getInstance().pminReady())
		{
			logging.getInstance().pmin(logSource, "getKeySn", "Importing customer (" + customerName + ") log " + utilLogfileData.getFullPath() + " f");
		}
		return customerName;
	}

	public static cfsJobRequestData buildImportJobRequest(LogfileImportData utilLogfileData, String owner, String requestIdentity, String timezone)
	{
		// Create a new request.
		ReportRequest request = new ReportRequest();
		// Set the properties.
		request.setRequestType(ReportRequest.RequestType.IMPORT_DATA);
		request.setTimezone(timezone);
		request.setRequestIdentity(requestIdentity);
		// The log's suffix is what selects the log configuration for the request.
		request.setLogConfiguration(utilLogfileData.getSuffix());
		request.setIdType(ReportRequest.IdType.LOGIN_IP);
		request.setDataFilter(utilLogfileData);
		request.setAnonymousIds(false);
		request.setVisitsOnlyFromCode(1);
		// Set the log specific times.
		request.setStartTime(utilLogfileData.getImportingStartTime());
		// The request covers only the entry's own importing window, not the job-wide time bounds.
		request.setEndTime(utilLogfileData.getImportingStopTime());

		// Now create the job request.
		cfsJobRequestData qd = new cfsJobRequestData(JobDefaults.getImportDataJobType(),0,request);

		// Make sure we know who "owns" the request.
		qd.setOwner(owner);
		return qd;
	}

	/**
	 * Queues an import job for the given logfile record.
	 */
	public static int enqueueImportJob(boolean blocking, LogfileImportData utilLogfileData, String owner, String requestIdentity)
	{
		//we have the info, just enqueue it
		String methodName = "enqueueImportJob(utilLogfileData)";
		// The fourth argument passed to buildImportJobRequest is getCustomerName's value.
		int enqueueResult = jobQueue.getInstance().enqueue(buildImportJobRequest(utilLogfileData, owner, requestIdentity,getCustomerName(utilLogfileData)), blocking);
		//we have enqueueResults -1, 0, 1
		if (enqueueResult == 0)
		{
			//set it to being in use
			utilLogfileData.setInUse();
		}
		else if (enqueueResult == -1)
		{
			if (logging.getInstance().perrReady())
			{
				logging.getInstance().perr(logSource, methodName, "ERROR:unable to add import data job to the queue for(" + utilLogfileData.getFullPath() + ")");
			}
		}
		else
		{
			if (logging.getInstance().pminReady())
			{
				logging.getInstance().pmin(logSource, methodName, "OK:import data job added to the queue and is now running for(" + utilLogfileData.getFullPath() + ")");
			}
		}
		return enqueueResult;
	}

	/**
	 * Creates a remove import data job based on an identifier and enqueues it to the job queue.
	 *
	 * @param logSpecification
	 * 		The import data unique id to delete.
	 * @param owner
	 * 		The authenticated user making this job.
	 *
	 * @return -1 = Not created, 0 = created, 1 = Waiting
	 */
	public final static int enqueueImportDeleteJobByName(String logSpecification, String owner)
	{
		String methodName = "enqueueImportDeleteJob(String)";
		//return value
		int result = -1;
		/*
		 * Expect the logName_logSuffix type format. We also need
		 * to handle a plain version.
		 */
		// Break into an array
		final String[] strAry = logSpecification.split("_",2);
		// Get the logName.
		final String logName = strAry[0];
		// Default the suffix to null.
		String suffix = null;
		// Was a suffix found?
		if (strAry.length > 1) {
			suffix = strAry[1];
		}

		//get from xml data instead of disk.
		LogfileImportData utilLogfileData = null;
		// Was a suffix found?
		if (suffix == null) {
			utilLogfileData = cfsCfgMaster.xmgr.getUtilLogfileData(logName);
		} else {
			utilLogfileData = cfsCfgMaster.xmgr.getUtilLogfileData(logName, suffix);
		}
		//if we have it, queue it
		if (utilLogfileData != null)
		{
			// Both lookups use the same suffix; key supplies the licenses, locks and serial for
			// every delete below.
			final DeviceAddress key = cfsCfgMaster.xmgr.getXmlLogfiles(utilLogfileData.getSuffix()).getKey();
			final xmlLogfiles xmlData = cfsCfgMaster.xmgr.getXmlLogfiles(utilLogfileData.getSuffix());
			// Only this first delete decides the return value. The extra deletes below return
			// results that are discarded, and each one blocks until the queue accepts it.
			result = ImportLogsJob.enqueueImportDeleteJob(utilLogfileData, owner,
					ServiceLocator.getStorage(key).getTempDirectory(), key.getSerialNumber(), xmlData.getBaseMetricIndex(), xmlData.isO365());
			//may also include a connection log
			if (xmlData.isVpnConfig())
			{
				ImportLogsJob.enqueueImportDeleteJob(utilLogfileData, owner,
						ServiceLocator.getStorage(key).getTempDirectory(), key.getSerialNumber(), xmlData.getBaseConnectionMetricIndex(), false);
			}
			//if this is a paloalto config, remove that data too
			if (xmlData.isPaloAltoConfig())
			{
				ImportLogsJob.enqueueImportDeleteJob(utilLogfileData, owner,
						ServiceLocator.getStorage(key).getTempDirectory(), key.getSerialNumber(), xmlData.getBasePaloAltoMetricIndex(), false);
			}
			//if this is a forti config, delete that data too
			if (xmlData.isFortiGateConfig())
			{
				ImportLogsJob.enqueueImportDeleteJob(utilLogfileData, owner,
						ServiceLocator.getStorage(key).getTempDirectory(), key.getSerialNumber(), xmlData.getBaseFortiGateMetricIndex(), false);
			}

			//queue a delete verifier for this log and wait on the result
			final HashSet<String> lognames = new HashSet<>(1);
			lognames.add(utilLogfileData.getPath().toString());
			// The verifier is queued blocking, after all deletes, with the log path as its only
			// name. Its result is only logged.
			final int enqueueResult = jobQueue.getInstance().enqueue(new LogMetricDeleteVerifierJob(ServiceLocator.getListenerHost(key), lognames), true);
			//all we do here is print it
			if (logging.getInstance().pminReady())
			{
				logging.getInstance().pmin(logSource, methodName, "Job Queue status for adding delete verifier (" + enqueueResult + ")");
			}

		}
		else
		{
			if (logging.getInstance().perrReady())
			{
				logging.getInstance().perr(logSource, methodName, "ERROR: Could not obtain uld for (" + logSpecification + ")");
			}
		}
		return result;
	}


	/**
	 * Creates a remove import data job for a logfile record and enqueues it to the job queue.
	 *
	 * @param utilLogfileData
	 * 		The logfile record whose import data is removed.
	 * @param owner
	 * 		The authenticated user making this job.
	 * @param hostName
	 * 		The host name passed to the delete job.
	 * @param dataPrefix
	 * 		The data prefix passed to the delete job.
	 * @param attributeLabelPrefix
	 * 		The metric index passed to the delete job.
	 * @param userInfo
	 * 		The flag passed to the delete job.
	 *
	 * @return -1 = Not created, 0 = created, 1 = Waiting
	 */
	public final static int enqueueImportDeleteJob(LogfileImportData utilLogfileData, String owner,
	                                                String hostName, String dataPrefix, Optional<String> attributeLabelPrefix, boolean userInfo)
	{
		String methodName = "enqueueImportDeleteJob(utilLogfileData)";
		int enqueueResult = -1;
		// The entry is marked in use before the enqueue and stays marked even when the result is
		// -1.
		utilLogfileData.setInUse();
		//create the job
		final DeleteImportDataJob dele = new DeleteImportDataJob(JobDefaults.getRemoveImportType(), 1, utilLogfileData, CfsData.cfsConfig, hostName, dataPrefix, attributeLabelPrefix, userInfo);
		//some info
		dele.setDescription("Removing Import data for logfile " + utilLogfileData.getFullPath());
		//set this user as the owner of a job
		dele.setOwner(owner);
		//add the new job to the job queue and wait
		enqueueResult = jobQueue.getInstance().enqueue(dele, true);
		//all we do here is print it
		if (logging.getInstance().pminReady())
		{
			// The delete is enqueued blocking, so this call waits on the queue before logging and
			// returning.
			logging.getInstance().pmin(logSource, methodName, "Job Queue status for adding (" + enqueueResult + ")");
		}
		return enqueueResult;
	}

}
