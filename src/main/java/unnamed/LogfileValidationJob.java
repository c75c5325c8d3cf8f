package unnamed;

import java.io.File;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.reporter.parser.LogfileConfiguration;
import wc.utils.logging.logging;
import wc.utils.xml.xmlLogfiles;

/**
 * Takes the log file list and validates it. It finds the start and stop times of
 * each log and tracks how many of the log files are valid for ui progress tracking.
 */
public class LogfileValidationJob extends AbstractJob
{
	public final String logSource = "jobQueueDataLogfiles";

	//the max length of a filename. Names greater than this will be trimmed off.
	public static final int MAX_NAME_LENGTH = 50;
	
	//the size we consider to be a large file
	public static final long LARGE_FILE_BYTES = 41219000L;

	//the configuration class
	private cfsCfgMaster config = null;
	//list of log files to use
	private Vector<LogfileImportData> logfiles = null;

	//only read new data?
	private boolean useNewDataOnly = false;

	//the name of the file we are working on
	private String currentFileName = "";

	//valid count
	private int validCount = 0;
	//invalid count
	private int invalidCount = 0;
	//completed count
	private int completedCount = 0;
	//the size of the file to warn about for verification
	private String sizeWarning = null;
	
	//the status message
	private String statusMessage = "";
	
	//my owner
	private AbstractJob owner = null;
	//are we going to read temporary log files?
	private boolean useTempLogs = false;
	/**
	 * Sets up this class using local variables.
	 *
	 * @param config
	 * 		The valid configuration object.
	 * @param logfileEntries
	 * 		The logfiles to read. A copy is kept.
	 * @param useNewDataOnly
	 * 		Read new data only or read in more detail and find start and stop time?
	 */
	public LogfileValidationJob(cfsCfgMaster config, List<LogfileImportData> logfileEntries, boolean useNewDataOnly)
	{
		super(JobDefaults.getLogfilesType(), 0);
		this.config 		= config;
		//I want a copy. Not the original
		logfiles = new Vector<>();
		// addAll throws on a null list, so callers without a list must use the Vector overload.
		// Entries are shared with the caller; only the list itself is copied.
		logfiles.addAll(logfileEntries);
		this.useNewDataOnly 	= useNewDataOnly;
		if (this.useNewDataOnly == true)
		{
			setDescription("Searching for new log file data");
		}
		else
		{
			setDescription("Searching for valid log files");
		}
		//set owner
		owner = this;
	}

	/**
	 * Sets up this class using local variables.
	 *
	 * @param config
	 * 		The valid configuration object.
	 * @param logfiles
	 * 		The logfiles to read.
	 * @param useNewDataOnly
	 * 		Read new data only or read in more detail and find start and stop time?
	 */
	public LogfileValidationJob(cfsCfgMaster config, Vector<LogfileImportData> logfiles, boolean useNewDataOnly)
	{
		super(JobDefaults.getLogfilesType(), 0);
		this.config 		= config;
		// The caller's vector is kept as is. A null or empty one makes lookupStartAndStopTimes
		// load the logs and replace this field.
		this.logfiles 		= logfiles;
		this.useNewDataOnly 	= useNewDataOnly;
		if (this.useNewDataOnly == true)
		{
			setDescription("Searching for new log file data");
		}
		else
		{
			setDescription("Searching for valid log files");
		}
		//set owner
		owner = this;
	}
	/**
	 * Called when we are instructed to run.
	 *
	 * @return true if the logfiles were synchronized.
	 */
	@Override
	public boolean performJob()
	{
		String methodName = "performJob";
		//our return value
		boolean result = false;
		//catch anything
		try
		{
			// New-data mode only refreshes the logfiles xml and reads no file contents.
			if (useNewDataOnly == true)
			{
				if (logging.getInstance().pminReady())
				{
					logging.getInstance().pmin(logSource, methodName, "Finding new logs and synchronizing Import Data only!");
				}
				//updating logfiles now does it all
				result = updateLogfiles();
			}
			else
			{
				if (logging.getInstance().pminReady())
				{
					logging.getInstance().pmin(logSource, methodName, "Finding new logs and synchronizing Import Data and finding start and stop times!");
				}
				result = lookupStartAndStopTimes();
			}
		}
		catch(Exception ex)
		{
			// Any exception makes the result false. frozen is still set afterwards, so toJson
			// reports the job as completed even on failure.
			if (logging.getInstance().perrReady())
			{
				logging.getInstance().perrStackTrace(logSource, methodName, ex);
			}
		}
		//perform no more writes
		frozen = true;
		//set the status
		if (result)
		{
			setResultStatus(true);
			setResultDescription("Successfully synchonized logfiles and import data");
		}
		else
		{
			setResultStatus(false);
			setResultDescription("Failed to synchonized logfiles and import data");
		}
		return (result);
	}

	/**
	 * Calls the master file reader updateLogfilesInformation method.
	 */
	public boolean updateLogfiles()
	{
		//update the information within the logfiles xml file
		cfsCfgMaster.xmgr.updateLogfilesInformation(owner);
		// Always returns true; a failure can only surface as an exception caught in performJob.
		return (true);
	}

	/**
	 * Reads the information inside the actual log files to find the time bounds
	 * and the size of each log.
	 */
	public boolean lookupStartAndStopTimes()
	{
		String methodName = "lookupStartAndStopTimes";
		//logfile root path
		String LOG_ROOT = null;
		//the iterator
		int index = 0;

		//if the logfiles are empty then get them, otherwise use the file list
		if ((logfiles == null) || (logfiles.isEmpty()))
		{
			// useTempLogs must be set before the job runs to pick temporary logs.
			if (logging.getInstance().pdebugReady())
			{
				logging.getInstance().pdebug(logSource, methodName, "No logs passed in to read, find new data");
			}
			if (useTempLogs == true) logfiles = cfsCfgMaster.xmgr.getTempLogsToReadVector(owner);
			else logfiles = cfsCfgMaster.xmgr.getLogsToReadVector(owner);
		}

		String proxy = null;
		LogfileConfiguration configuration = null;
		String fileName = null;
		//file descriptor
		File file = null;
		//string buffer
		StringBuffer sb = null;
		//this is to track the time taken
		ElapsedTimer timer = new ElapsedTimer();
		//the parser for the file
		LogfileParser logfileParser = null;
		//the range of dates that is computed
		DateRangeSource.DateValidationResult range = null;
		//their timezone
		ZoneId zoneId = null;
		//the xml data
		xmlLogfiles xmlData = null;
		
		// The loop stops as soon as the owner is cancelled; after setOwner that is the calling
		// job, not this one. Each pass adds to completedCount and to either the valid or the
		// invalid count. Percent is (index+1)*100/size, so file 3 of 8 gives 37.
		for (index = 0; ((index < logfiles.size()) && (owner.isCancelled() == false)); index++)
		{
			//get the entry
			LogfileImportData uld = logfiles.elementAt(index);
			try
			{	
				
				// Any exception for one file marks only that file invalid; the loop moves on to
				// the next.
				proxy = cfsCfgMaster.xmgr.getTypeOfProxyByUid(uld);
								
				//what is our configuration
				configuration = LogConfigurationEngine.getInstance().getConfiguration(proxy);
				
				fileName = uld.getFullPath();
				if (logging.getInstance().pminReady()) logging.getInstance().pmin(logSource, methodName, "Updating file ("+ fileName +")");
			
				//display the end of the filename
				String displayTrimedName;
				// The tail of long names is kept. A 60-character path shows as "..." plus its last
				// 50 characters.
				if(fileName.length() > MAX_NAME_LENGTH) {
					displayTrimedName =  "..." + fileName.substring(fileName.length() - MAX_NAME_LENGTH);
				} else {
					displayTrimedName = fileName;
				}
				setDescription("Validation in progress.<BR>Currently: " + displayTrimedName);
			
				//get the name for later
				currentFileName = uld.getName();

				if (configuration == null)
				{
					if (logging.getInstance().perrReady()) logging.getInstance().perr(logSource, methodName, "ERROR:No valid log file configuration: " + proxy);
					//set invalid status
					uld.setStatusInvalid();
				}//not a valid configuration
				else
				{
					if(uld.hasFormat()) {
						final DatabaseConnectionConfig dbConfig = uld.format.findAccount(Optional.of(uld.getName()));
						uld.setDataRecords(
								new DatabaseFastSizeComputation(dbConfig, configuration).getSize());
						// A database-backed log with no records is marked invalid without a date
						// lookup.
						if(uld.getDataRecords() > 0) {
							range = new DatabaseFastDateComputation(dbConfig, configuration).getStartStopDate();
							// config.getStartMillis() is added to both recorded times, both here
							// and for file logs.
							if(range.isValid()) {
								//Set the first and last recorded time within the log.
								cfsCfgMaster.xmgr.setRecordedTimes(uld,
										range.getStart().getTime() + config.getStartMillis(),
										range.getStop().getTime() + config.getStartMillis());
								uld.setStatusOld();
							} else {
								uld.setStatusInvalid();
							}
						} else {
							uld.setStatusInvalid();
						}
					} else {
						// The zone falls back to the system default when the xml data gives none.
						// A search job reads its owner's temporary configuration, which has no uid.
						xmlData = useTempLogs ? cfsCfgMaster.xmgr.getTemp(getOwner()) : cfsCfgMaster.xmgr.getXmlLogfiles(uld.getSuffix());
						//get the timezone to read data from
						zoneId = xmlData.getTimezoneId(ZoneId.systemDefault());

						//if this a record log parser configuration file type
						if (configuration instanceof RecordLogfileConfiguration)
						{
							range = RecordConfigurationsFactory.createParser(
									((RecordLogfileConfiguration)configuration).getConfigurations(),
									Paths.get(fileName),
									xmlData.getEnabledDataTypes(), zoneId).getStartStopDate();
						} else { //if its anything else we go with the buffered parser
							// Other configurations read the file through the buffered parser;
							// compression is detected from the file name.
							logfileParser = ParserFactory.createBufferedParser(configuration,
									new FileLogfileReader(new File(fileName), CompressedFileHelper.isFileCompressed(fileName)));
							range = logfileParser.getStartStopDate();
						}
						//if the range is valid
						if(range.isValid()) {
							//Set the first and last recorded time within the log.
							cfsCfgMaster.xmgr.setRecordedTimes(uld, range.getStart().getTime()+config.getStartMillis(),
									range.getStop().getTime() + config.getStartMillis());
							uld.setStatusOld();
						} //else we have a bad log name
						else {
							// The size is updated below for valid and invalid file logs alike.
							if (logging.getInstance().perrReady())
							{
								logging.getInstance().perr(logSource, methodName, "ERROR: Could not obtain start and stop time for ("+ fileName +"). "+ range);
							}
							uld.setStatusInvalid();
						} //else we have a bad log name
						//update the size of the log.
						uld.updateSize();
					}
				} //is a valid configuration
			}//end try
			catch(Exception ex)
			{
				if (uld != null)
				{
					//set invalid status
					uld.setStatusInvalid();
					if (logging.getInstance().perrReady())
					{
						logging.getInstance().perr(logSource, methodName, "ERROR: Could not obtain start and stop time for ("+ uld.getFullPath() +")");
					}
				}
				if (logging.getInstance().perrReady()) logging.getInstance().perr(logSource, methodName, "ERROR: ("+ ex +")");
				if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(logSource, methodName, ex);
			}
			//always increment for status tracking
			completedCount++;
			//increment valid count and invalid count
			if ((uld != null) && (uld.isInvalid() == false)) validCount++;
			else invalidCount++;
			//progress tracking
			if (logfiles.size() > 0) setPercent(((int)((double)((index+1)*100)/logfiles.size())));
			//always set it at least
			else setPercent(100);
		}//end for loop

		if (logging.getInstance().pminReady())
		{
			logging.getInstance().pmin(logSource, methodName, "TOTAL TIME-> " + timer.describe());
		}
		//this will store off the data read from the logs if necessary
		cfsCfgMaster.xmgr.putConfiguredData();
		// Returns true even when files were marked invalid or the loop was cancelled.
		// putConfiguredData above runs in either case.
		return (true);
	}

	/**
	 * Adds the progress of this job to the JSON of the parent.
	 */
	@Override
	public JSONObject toJson()
	{
		String methodName = "toJSON";
		JSONObject json = super.toJson();
		try
		{
			//put the file name that we are working on
			json.put("currentFile", currentFileName);

			//we need the valid count and invalid count
			json.put("valid", validCount);
			json.put("invalid", invalidCount);
			// "completeds" is the file count, while "completed" is the frozen flag.
			json.put("completeds", completedCount);
			// total is -1 while no list is held.
			json.put("total", getTotalCount());
			//tell if we are done
			json.put("completed",frozen);
		}
		catch(Exception ex)
		{
			if (logging.getInstance().perrReady())
			{
				logging.getInstance().perr(logSource, methodName, "ERROR:(" + ex + ")");
			}
			if (logging.getInstance().perrReady())
			{
				logging.getInstance().perrStackTrace(logSource, methodName, ex);
			}
		}
		return (json);
	}

	/**
	 * Returns the filename being read.
	 */
	public final String getCurrentFileName()
	{
		return (currentFileName);
	}

	/**
	 * Returns the valid count.
	 */
	public final int getValidCount()
	{
		return (validCount);
	}
	/**
	 * Returns the invalid count.
	 */
	public final int getInvalidCount()
	{
		return (invalidCount);
	}

	/**
	 * Returns the completed count.
	 */
	public final int getCompletedCount()
	{
		return (completedCount);
	}
	
	/**
	 * Returns the total number of logs to read.
	 */
	public final int getTotalCount()
	{
		//if it is null just return -1
		if (logfiles != null) return (logfiles.size());
		return (-1);
	}
	
	/**
	 * Makes this job wait for the given job (e.g. a compression job of the same logs).
	 */
	public final void addJob(AbstractJob job)
	{
		addDependency(job);
	}

	public final void addJobs(List<AbstractJob> jobs)
	{
		jobs.forEach(this::addJob);
	}

	/**
	 * Sets the owner.
	 */
	public final void setOwner(AbstractJob owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Sets the status message.
	 */
	public final void setStatusMessage(String message)
	{
		this.statusMessage = message;
	}
	
	/**
	 * If true then read temporary log files instead of regular ones.
	 */
	public final void setUseTempLogs(boolean value)
	{
		useTempLogs = value;
	}

	/**
	 * Sets a warning message if the given size is large.
	 */
	public final void setSizeWarning(long size)
	{
		// Only sizes above LARGE_FILE_BYTES set a warning. Once set, it is not cleared by a later,
		// smaller size.
		if (size > LARGE_FILE_BYTES) {
			//format
			String sizeString = StringUtils.formatBytes(size);
			// A "-1.0" from the formatter leaves the warning unset.
			if (!sizeString.equals("-1.0")) {
				this.sizeWarning = "Validating " + sizeString + " of compressed logfiles. This might take a few minutes...";
			}
		}
	}

	public final String getStatusMessage()
	{
		return (statusMessage);
	}
	
	public final String getSizeWarning()
	{
		return (sizeWarning);
	}
	/**
	 * Returns the frozen value.
	 */
	@Override
	public final boolean isFrozen()
	{
		return (frozen);
	}
}
