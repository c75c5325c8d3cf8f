package wc.utils.array;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.CustomUrlParser;
import unnamed.CfsData;
import unnamed.ArrayJettyFileTransferJob;
import unnamed.ArrayJettySynchronizeJob;
import unnamed.DbConnection;
import unnamed.DbManager;
import unnamed.AbstractJob;
import unnamed.JobDefaults;
import unnamed.HttpDownloader;
import unnamed.RotCipher;
import unnamed.FileHandle;
import unnamed.FileHelper;
import unnamed.StringUtils;
import unnamed.IntParser;
import unnamed.ProductVersion;
import unnamed.ImportLogsJob;
import unnamed.ProductUpdateJob;
import unnamed.ServiceRestartJob;
import unnamed.DeviceAddress;
import unnamed.BrowserUserAccountManager;
import unnamed.BrowserAccountXmlWriter;

import wc.browser.accounts.browserUserAccountData;
import wc.cf.server.cfsCfgMaster;
import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.jobqueue.jobQueue;
import wc.utils.list.listhackInterface;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilBase64;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfiles;

/**
 * {@link arrayJettyUtilities} is a class for abstracting some of the various
 * static actions for the array implementation.
 *
 */
public final class arrayJettyUtilities
{
	private static final String CURRENT_CLASS_NAME = arrayJettyUtilities.class.getSimpleName();

	/**
	 * Transfer a file to a secondary unit via the array file transfer utility.
	 *
	 * @param pFilePathAndName - FILE PATH AND NAME TO TRANSFER
	 * @param pSecondaryUnique - UNIQUE NAME OF SECONDARY FILES SHOULD BE SENT TO
	 * @param pConfig - LOCAL PRIMARY CONFIG
	 * @param pRestartMode - RESTART MODE. This can be set to a restart type to indicate what
	 * the transfer job should request after the transfer.
	 * @return 	The job ID for the item returned by the job queue.
	 */
	public static final int transferFile(String pFilePathAndName, String pSecondaryUnique, cfsCfgMaster pConfig, Integer pRestartMode)
	{
		HashSet<String> tGaiFilePaths = new HashSet<String>();
		tGaiFilePaths.add(pFilePathAndName);
		return transferFile(tGaiFilePaths, pSecondaryUnique, pConfig, pRestartMode);
	}


	/**
	 * Transfer a set of files to a secondary unit via the array file transfer utility.
	 *
	 * @param pFilePathAndNamesSet - SET OF FILES PATHS AND NAMES TO TRANSFER
	 * @param pSecondaryUnique - UNIQUE NAME OF SECONDARY FILES SHOULD BE SENT TO
	 * @param pConfig - LOCAL PRIMARY CONFIG
	 * @param pRestartMode - RESTART MODE. This can be set to a restart type to indicate what
	 * the transfer job should request after the transfer.
	 * @return 	The job ID for the item returned by the job queue.
	 */
	public static final int transferFile(Set<String> pFilePathAndNamesSet, String pSecondaryUnique, cfsCfgMaster pConfig, Integer pRestartMode)
	{
		final  String CNAME = CURRENT_CLASS_NAME;
		final  String CMETHOD = "transferFile";

		ArrayJettyFileTransferJob tFileTransferJob = new ArrayJettyFileTransferJob(pSecondaryUnique, pConfig);
		tFileTransferJob.setDescription("Transferring " + pFilePathAndNamesSet.size() + " files.");
		tFileTransferJob.addFiles(pFilePathAndNamesSet);

		switch(pRestartMode)
		{
			case 1:
				if(logging.getInstance().pminReady())
				{
					logging.getInstance().pmin(CNAME, CMETHOD, "Restart LOGFILE CONFIGURATION requested.");
				}
				tFileTransferJob.requestReloadXml();
				break;
			case 2:
				if(logging.getInstance().pminReady())
				{
					logging.getInstance().pmin(CNAME, CMETHOD, "Restart SERVICE requested.");
				}
				tFileTransferJob.requestRestart();
				break;
			case 3:
				if(logging.getInstance().pminReady())
				{
					logging.getInstance().pmin(CNAME, CMETHOD, "Restart GAI requested.");
				}
				tFileTransferJob.requestReloadGroups();
				break;
			case 4:
				if(logging.getInstance().pminReady())
				{
					logging.getInstance().pmin(CNAME, CMETHOD, "Restart Policy Manager requested.");
				}
				tFileTransferJob.requestReloadGroups();
				tFileTransferJob.requestReloadFilters();
				break;
			case 5:
				if(logging.getInstance().pminReady())
				{
					logging.getInstance().pmin(CNAME, CMETHOD, "Reloading user authentication manager requested");
				}
				tFileTransferJob.requestReloadAuth();
				break;
			default:
				if(logging.getInstance().pminReady())
				{
					logging.getInstance().pmin(CNAME, CMETHOD, "No special restart required.");
				}
				break;
		}

		//queue the transfer job
		return jobQueue.getInstance().enqueue(tFileTransferJob, true);
	}

	/**
	 * Parse the passed configuration text and return the resulting list.
	 * <em>Note:</em> If the configuration cannot be parsed, an empty list will be returned.
	 *
	 * @param pIpConfig - CONFIGURATION TEXT
	 * @return The parsed list. Empty if there was any error.
	 */
	public static final List<Object> arrayConvert(String pIpConfig)
	{
		final  String CNAME = CURRENT_CLASS_NAME;
		final  String CMETHOD = "arrayConvert";
		List<Object> tResult = null;

		try
		{
			/* LEX */
			StringReader tLexReader = new java.io.StringReader(pIpConfig.replace("\r\n", "\n"));
			CustomUrlParser tLex = new CustomUrlParser (tLexReader);
			tLex.setConfig(CfsData.cfsConfig);
			tLex.parse();
			tResult = tLex.getList();
		}
		catch (Throwable tEx)
		{
			if(logging.getInstance().perrReady())
			{
				logging.getInstance().perr(CNAME, CMETHOD, "ERROR: (" + pIpConfig + "). " + tEx);
			}
		}

		if(tResult == null )
		{
			tResult = new ArrayList<Object>();
		}

		return tResult;
	}

	/**
	 * Parse the passed field data and return the resulting text.
	 *
	 * @param pFieldData
	 * @return The parsed text, or "ERROR:" followed by the error if parsing failed.
	 */
	public static final String arrayExecute(String pFieldData)
	{
		final  String CNAME = CURRENT_CLASS_NAME;
		final  String CMETHOD = "arrayExecute";
		String tResult = "";
		if(logging.getInstance().pdebugReady())
		{
			logging.getInstance().pdebug(CNAME, CMETHOD, "Parsing (" + pFieldData + ") to dynamic reader.");
		}

		/* PARSE DYNAMIC DATA */
		try
		{
			/* LEX */
			StringReader tLexReader = new java.io.StringReader(pFieldData.replace("\r\n", "\n"));
			CustomUrlParser tLex = new CustomUrlParser (tLexReader);
			tLex.setConfig(CfsData.cfsConfig);
			tLex.parse();
			tResult = tLex.getText();
		}
		catch (Throwable tEx)
		{
			if(logging.getInstance().perrReady())
			{
				logging.getInstance().perr(CNAME, CMETHOD, "ERROR:(" + pFieldData + "). " + tEx);
			}

			tResult = "ERROR:" + tEx;
		}

		return tResult;
	}

	/**
	 * Set the password of the local "admin" account and write the accounts.
	 * @param pAdminPassword - ADMIN PASSWORD
	 * @return true for success
	 */
	public static boolean setAdminPassword(String pAdminPassword)
	{
		final String CNAME = CURRENT_CLASS_NAME;
		final String CMETHOD = "setAdminPassword";
		boolean blogin = false;

		try
		{
			// find account information.
			Optional<browserUserAccountData> tAdmin
				= BrowserUserAccountManager.getInstance().findAccount("admin");

			if(tAdmin.isPresent())
			{
				tAdmin.get().passwordSet(pAdminPassword);
				if(!BrowserAccountXmlWriter.writeAccountsXml())
				{
					return false;
				}
			}

			blogin = true;
		} // try
		catch(Exception tEx)
		{
			if(logging.getInstance().perrReady())
			{
				logging.getInstance().perr(CNAME, CMETHOD, "ERROR: Could not modify admin password. " + tEx);
			}
		} // catch

		return blogin;
	}

	/**
	 * Add a primary. This method is used to add a currently detected primary as an array
	 * member of this secondary.
	 * @param pPrimaryUnique - UNIQUE NAME OF PRIMARY
	 * @param pPrimaryProductId - THE PRODUCT ID FOR THE PRIMARY
	 * @param pListRequest - NOT USED
	 * @return "OK" if the primary is in place or a message indicating the failure.
	 */
	public static String addPrimary(String pPrimaryUnique, String pPrimaryProductId, String pListRequest)
	{
		final String CMETHOD = "addPrimary";
		final String CCNAME = "[array]";
		String tResult;
		String tLocalUnique = array.getInstance().localGet().uniqueNameGet();

		// If local is already in array, tell user
		if (array.getInstance().primaryGet().uniqueNameGet().equalsIgnoreCase(pPrimaryUnique) && array.getInstance().localGet().isSecondary())
		{
			loggingEvent.arrayError(CCNAME, "Already have primary \"" + pPrimaryUnique + "\". All good.");
			tResult = "OK";
		}// If error, tell user
		else if (array.getInstance().hasSecondaries() || array.getInstance().localGet().isSecondary())
		{
			tResult = tLocalUnique + " is already in a different array configuration.";
			loggingEvent.arrayError(CCNAME, "Unable to add primary \"" + pPrimaryUnique + "\" because: " + tResult);
		}//check if product type matches with the new primary
		else if(!cfsCfgMaster.g.getCreateBuffer().equalsIgnoreCase(pPrimaryProductId))
		{
			tResult = "Product of primary (" + pPrimaryProductId + ") does not match this product (" + cfsCfgMaster.g.getCreateBuffer() + ")!";
			loggingEvent.arrayError(CCNAME, "Unable to add primary \"" + pPrimaryUnique + "\" because: " + tResult);
		}
		else //add new primary
		{
			// Set this unit to secondary status
			array.getInstance().localGet().primarySet("false");

			if(array.getInstance().arrayDataGet(pPrimaryUnique) != null)
			{
				if(logging.getInstance().pdebugReady())logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "Already have (" + pPrimaryUnique + "), do NOT add again.");
			}
			else //create, add and announce array member
			{
				// get the array info for the primary
				String[] tServerAndPort = arrayData.getArrayInfo(pPrimaryUnique);

				//create and populate the array data primary info
				arrayData tArrayData = new arrayData();
				tArrayData.serverSet(tServerAndPort[0]);
				tArrayData.portSet(tServerAndPort[1]);
				tArrayData.primarySet("true");

				// add the array information
				array.getInstance().add(tArrayData);

				//send the notification
				array.getInstance().messenger.announceAdd(tArrayData, false, CfsData.cfsConfig.getArraySettings().getValue());

				//wake up the job queue threads.
				jobQueue.getInstance().interruptThreads(true);
			}

			tResult = "OK";
		}

		return tResult;
	}

	/**
	 * Update the UID of the local CyBlock logfile configuration.
	 *
	 * @param pUid
	 * @return True if success
	 */
	public static boolean setLocalLoggingUid(String pUid)
	{
		final String CMETHOD = "setLocalLoggingUid";

		boolean tSuccess = false;

		// test the current state of this configuration to see if we can actually change.
		if(!cfsCfgMaster.g.isModeNone() && cfsCfgMaster.g.hasCategoryResolution() && cfsCfgMaster.g.isEnabledFlag())
		{
			Optional<xmlLogfiles> tOptional =
				cfsCfgMaster.xmgr.getXmlLogfiles().stream()
					.filter(pLogfiles-> pLogfiles.typeOfProxyGet().contains("CyBlock"))
					.findFirst();

			if(tOptional.isPresent())
			{
				if(logging.getInstance().pdebugReady())
				{
					logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, String.format("Changing log config uid from %s to %s", tOptional.get().uidGet(), pUid));
				}

				tOptional.get().uidSet(pUid);
				cfsCfgMaster.xmgr.write();
				cfsCfgMaster.xmgr.readXml();

				//apply the change to the local alerts configuration
				ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).start();

				// successfully changed.
				tSuccess = true;
			}
		}

		return tSuccess;
	}


	/**
	 * Remove a primary. This method is used to remove the current primary from the
	 * array.
	 * @param pPrimaryUniqueName - UNIQUE NAME OF THE PRIMARY UNIT THAT SHOULD BE REMOVED
	 * @return "OK" if the operation succeeded or a message indicating the failure.
	 */
	public static String removePrimary(String pPrimaryUniqueName)
	{
		final  String CMETHOD = "removePrimary";
		final  String CNAME = "[array]";
		String tRetVal = "";

		// set to primary temporarily since the remove method uses this to find the
		// correct arrayData to remove
		arrayData tOldPrimary = array.getInstance().arrayDataGet(pPrimaryUniqueName);
		array.getInstance().localGet().primarySet("true");

		if (!array.getInstance().remove(tOldPrimary))
		{
			// reset primary to false
			array.getInstance().localGet().primarySet("false");

			// error
			tRetVal = "ERROR: Unable to remove primary array member " + pPrimaryUniqueName
					  + ". Please contact Technical Support.";
			loggingEvent.arrayError(CNAME, tRetVal);
		}
		else
		{
			//send out removal notification
			if(tOldPrimary != null)
			{
				array.getInstance().messenger.announceRemove(tOldPrimary);
			}

			//clear any import locations.
			CfsData.cfsConfig.importStorageLocationSet(null);

			//save updated settings
			CfsData.cfsConfig.putConfiguration(3);

			//reset the xml file of each logfile configuration.
			for(xmlLogfiles ftpTask : cfsCfgMaster.xmgr.getXmlLogfiles())
			{
				ftpTask.setXmlFile();
			}

			//notify user
			tRetVal = "OK";
			loggingEvent.array(CNAME, "Removed \"" + pPrimaryUniqueName + "\" as a primary from array");
		}

		return tRetVal;
	}

	/**
	 * Transfer logfile components via the file transfer job queue entry. This will create
	 * a transfer job for the requested files that are missing locally.
	 *
	 * @param pLogfileName - NAME OF LOGFILE
	 * @param pSecondaryUnique - UNIQUE NAME OF SECONDARY THAT SHOULD RECEIVE THE FILES
	 * @param pLocalPrimaryConfig - LOCAL CONFIGURATION ELEMENT
	 * @return Returns A job queue entry if one was created. Returns -1 if any error occured
	 * or no missing logfiles were found
	 */
	public static final int transferLog(String pLogfileName, String pSecondaryUnique, cfsCfgMaster pLocalPrimaryConfig)
	{
		Set<String> tTransferSet = new HashSet<>();
		tTransferSet.add(pLogfileName);
		return transferLog(tTransferSet, pSecondaryUnique, pLocalPrimaryConfig);
	}

	/**
	 * Transfer logfile components via the file transfer job queue entry. This will create
	 * a transfer job for the requested files that are missing locally.
	 *
	 * @param pLogfileNames - NAMES OF LOGFILES
	 * @param pSecondaryUnique - UNIQUE NAME OF SECONDARY THAT SHOULD RECEIVE THE FILES
	 * @param pLocalPrimaryConfig - LOCAL CONFIGURATION ELEMENT
	 * @return Returns A job queue entry if one was created. Returns -1 if any error occured
	 * or no missing logfiles were found
	 */
	public static final int transferLog(Set<String> pLogfileNames, String pSecondaryUnique, cfsCfgMaster pLocalPrimaryConfig)
	{
		final String CMETHOD = "transferLog";
		int tReturn = -1;

		/* VALIDATE XML LOGFILES */
		xmlLogfiles tLogfile = cfsCfgMaster.xmgr.getXmlLogfilesForSecondary(pSecondaryUnique);
		if(tLogfile != null)
		{
			/* CHECK MISSING LOCAL FILES */
			String tLocalPath = utilProductPaths.getXmlCfgPath(tLogfile.uidGet(), utilProductPaths.getXmlWebDirectory());
			if(logging.getInstance().pminReady())
			{
				logging.getInstance().pmin(CURRENT_CLASS_NAME, CMETHOD, "Checking local logfile path : (" + tLocalPath + ")");
			}

			//get the list of files in the local config
			List<String> tLocalPaths = new ArrayList<>(FileHelper.listFiles(tLocalPath));

			// list the local files
			if(logging.getInstance().pminReady())
			{
				logging.getInstance().pmin(CURRENT_CLASS_NAME, CMETHOD,
					   "Found (" + tLocalPaths.size() + ") files. " + tLocalPaths);
			}

			// check the list of requested files
			Set<String> tMissingFileSet = new HashSet<String>(pLogfileNames.size());
			for (String tTest : pLogfileNames)
			{
				//get the file name
				String tTestFile = FileHelper.getFileName(tTest);

				if(logging.getInstance().pminReady())
				{
					logging.getInstance().pmin(CURRENT_CLASS_NAME, CMETHOD, "Checking transfer request (" + tTestFile + ") from path (" + tTest + ")");
				}

				// If local file does not exist
				if (!tLocalPaths.contains(tTestFile))
				{
					tMissingFileSet.add(tTest);
				}
			}

			// If there are files to copy from primary, do it now
			if (!tMissingFileSet.isEmpty())
			{
				if(logging.getInstance().pminReady())
				{
					logging.getInstance().pmin(CURRENT_CLASS_NAME, CMETHOD, "Missing war files : " + tMissingFileSet);
				}

				// SEND TO THE JOB QUEUE MANAGER
				ArrayJettyFileTransferJob tFileTransferJob = new ArrayJettyFileTransferJob(pSecondaryUnique, pLocalPrimaryConfig);
				tFileTransferJob.addLogFiles(tMissingFileSet);
				tReturn = jobQueue.getInstance().enqueue(tFileTransferJob, true);
			}
			else
			{
				if(logging.getInstance().pminReady())
				{
					logging.getInstance().pmin(CURRENT_CLASS_NAME, CMETHOD, "No missing war files.");
				}
			}
		}
		else
		{
			if(logging.getInstance().perrReady())
			{
				logging.getInstance().perr(CURRENT_CLASS_NAME, CMETHOD, "ERROR: Missing logfile configuration for secondary ("
										   + pSecondaryUnique + ")");
			}
		}

		return tReturn;
	}

	/**
	 * Generate imported data for the passed logfile and queue it using the work queue
	 * transfer functionality.
	 *
	 * @param pLogfileName
	 *            Logfile name
	 * @param pArrayMember
	 *            Unique name of the array member
	 * @return
	 *         Returns the job id of the first job created. If no job was started,
	 *         then -1 will be returned.
	 */
	public static final Integer generateImportdata(String pLogfileName, String pArrayMember)
	{
		List<String> tLogList = new ArrayList<String>(1);
		tLogList.add(pLogfileName);

		List<Integer> tTaskList = generateImportdata(tLogList, pArrayMember);

		return tTaskList.size() > 0 ? tTaskList.get(0) : -1;
	}

	/**
	 * Generate imported data for the passed logfiles and queue them using the work queue
	 * transfer functionality.
	 *
	 * @param pLogfileName
	 *            File list
	 * @param pArrayMember
	 *            Unique name of the array member
	 * @return
	 *         Returns list of jobs created. Empty if the array member is not known.
	 */
	public static final List<Integer> generateImportdata(List<String> pLogfileName, String pArrayMember)
	{
		final  String CMETHOD = "generateImportdata";

		List<Integer> tResults = new ArrayList<Integer>();

		// look up the array member
		arrayData tPrimary = array.getInstance().arrayDataGet(pArrayMember);
		if (tPrimary != null)
		{
			for (String tLogfile : pLogfileName)
			{
				int jobId = ImportLogsJob.enqueueImportJobByName(true, tLogfile,
						tPrimary.uniqueNameGet(),
						tPrimary.uniqueNameGet());
				tResults.add(jobId);
			}
		}

		return tResults;
	}

	/**
	 * Delete import data for the passed logfile.
	 *
	 * @param pLogfileName
	 *            Logfile name
	 * @param pArrayMember
	 *            Unique name of the array member
	 * @return
	 *         Returns the job id if successful, else -1.
	 */
	public static final Integer deleteImportdata(String pLogfileName, String pArrayMember)
	{
		List<String> tLogList = new ArrayList<String>(1);
		tLogList.add(pLogfileName);

		List<Integer> tTaskList = deleteImportdata(tLogList, pArrayMember);

		return tTaskList.size() > 0 ? tTaskList.get(0) : -1;
	}

	/**
	 * Delete import data for the passed logfiles.
	 *
	 * @param pLogfileName
	 *            File list
	 * @param pArrayMember
	 *            Unique name of the array member
	 * @return
	 *         Returns the list of job ids created.
	 */
	public static final List<Integer> deleteImportdata(List<String> pLogfileName, String pArrayMember)
	{
		final  String CMETHOD = "deleteImportdata";

		List<Integer> tResults = new ArrayList<Integer>();

		// look up the array member
		arrayData tPrimary = array.getInstance().arrayDataGet(pArrayMember);
		if (tPrimary != null)
		{
			for(String tLogfileName : pLogfileName)
			{
				int tJob = ImportLogsJob.enqueueImportDeleteJobByName(tLogfileName, tPrimary.uniqueNameGet());
				tResults.add(tJob);
			}
		}

		return tResults;
	}

	/**
	 * Called when a job has completed on an array member.
	 *
	 * @param pJobArguments
	 */
	public static final void notifyOfJobCompleted(Map<String, String> pJobArguments)
	{
		final String CMETHOD = "notifyOfJobCompleted";
		String tCompletedJob = pJobArguments.get("JOB");
		String tArrayMember = pJobArguments.get("ARRAY_MEMBER");
		String tResultDescription = pJobArguments.get("RESULT_DESCRIPTION");

		// add result to system information log
		loggingEvent.system("Array[" + tArrayMember + "]", tResultDescription);

		if(tCompletedJob.equals(JobDefaults.getImportDataJobType()))
		{
			long tImportStart = IntParser.parseLongOr(-1, pJobArguments.get("importStartTime"));
			long tImportEnd = IntParser.parseLongOr(-1, pJobArguments.get("importStopTime"));
			long tDateImport = IntParser.parseLongOr(-1, pJobArguments.get("dateImported"));
			String tLogfileName = pJobArguments.get("logfile");

			if(logging.getInstance().pdebugReady())
			{
				logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD,
											 "logfile (" + tLogfileName + "), start(" + tImportStart
											 + "), stop (" + tImportEnd + "), dateImported(" + tDateImport + ")");
			}

			/* UPDATE LOGFILE CONFIG */
			if(cfsCfgMaster.g.isAutoSyncEnabled() && tImportStart != -1 && tImportEnd != -1)
			{
				/* Update the imported times of the logfile with a matching file name */
				cfsCfgMaster.xmgr.setImportedTimes(cfsCfgMaster.xmgr.getUtilLogfileData(tLogfileName),
												   listhackInterface.getInstance().getImportContext(), tImportStart, tImportEnd,
												   tDateImport);

				cfsCfgMaster.xmgr.putConfiguredData();

				if(logging.getInstance().pdebugReady())
				{
					logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "Updated start and stop times from (" + tLogfileName + ") to (" + tImportStart + ") and (" + tImportEnd + ")");
				}
			}

			arrayData tData = array.getInstance().arrayDataGet(tArrayMember);
			jobQueue.getInstance().jobCompletedCallback(tData);
		}
	}

	/**
	 * Notify this server that a secondary server unit has been started.
	 *
	 * @param pRebootedMember - The unique name of the secondary unit that was rebooted.
	 */
	public static final void notifyOfStartup(String pRebootedMember)
	{
		final String CMETHOD = "notifyOfStartup";

		// message.
		loggingEvent.system("INFO: Secondary box (" + pRebootedMember + ") has been restarted.");

		if(cfsCfgMaster.g.isAutoSyncEnabled())
		{
			//reload the logfiles of the restarted member
			cfsCfgMaster.xmgr.reloadLogfiles(pRebootedMember);
		}

		/* UPDATE MESSENGER */
		array.getInstance().messenger.announceStartup(pRebootedMember);

		/* NOTIFY A RUNNING SYNCHRONIZE JOB */
		if(logging.getInstance().pdebugReady())logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "GET CURRENT JOB...");
		AbstractJob tCurrentJob = jobQueue.getInstance().getCurrentRunningData();
		if(logging.getInstance().pdebugReady())logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "GOT THE CURRENT JOB...");

		if(tCurrentJob != null && tCurrentJob instanceof ArrayJettySynchronizeJob)
		{
			((ArrayJettySynchronizeJob)tCurrentJob).notifyRebootComplete(pRebootedMember);

			if(logging.getInstance().pdebugReady())logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "NOTIFIED SYNCHRONIZED JOB.");
		}
		else if(logging.getInstance().pdebugReady())
		{
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "SYNCHRONIZE JOB NOT IN QUEUE. " + tCurrentJob);
		}
	}

	/**
	 * Delete the directory contents from underneath the passed base directory.
	 * @param pDirectoryType - DIRECTORY TYPE
	 */
	public static final void removeDirectoryContents(DirectoryType pDirectoryType)
	{
		final String CMETHOD = "removeDirectoryContents";
		loggingEvent.system("INFO: Removing contents of directory: " + pDirectoryType.getDirectory());

		if(logging.getInstance().pdebugReady())
		{
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD,
										 "Removing contents of dir(" + pDirectoryType.getDirectory() + ") with file filter ("
										 + pDirectoryType.getFileFilter() + ")");
		}

		//remove the contents.
		FileHelper.deleteFiles(pDirectoryType.getDirectory(), pDirectoryType.getFileFilter());
	}

	/**
	 * Enqueue a restart service request. This will write the config first, then
	 * queue the restart.
	 * @return The job ID returned by the job queue.
	 */
	public static final int restartService()
	{
		DbManager.getInstance().saveAllConfigs(true);
		ServiceRestartJob tServiceRestartJob = new ServiceRestartJob();
		tServiceRestartJob.setDescription("Restarting service");

		//QUEUE UP
		return jobQueue.getInstance().enqueue(tServiceRestartJob, true);
	}

	/**
	 * Perform a chart query using the datapoint data.
	 *
	 * @param pQuery - THE QUERY PREPARED STATEMENT
	 * @return The datapoint data collected for this query. If a database error occurs,
	 *  an empty array will be returned.
	 */
	public static final ArrayList<dbRecord> getChartData(dbCall pQuery)
	{
		final String CMETHOD = "getChartData";

		DbConnection tConnection = null;

		try
		{
			/* GET CONNECTION */
			tConnection = DbManager.getInstance().getDefaultConfig().getConnection();
			return tConnection.query(pQuery);
		}
		catch(SQLException tEx)
		{
			if(logging.getInstance().perrReady())
			{
				logging.getInstance().perr(CURRENT_CLASS_NAME, CMETHOD, "ERROR: Could not collect element data points for (" + tEx + ")");
			}

			if(logging.getInstance().perrReady())
			{
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, CMETHOD, tEx);
			}

			return new ArrayList<dbRecord>(1);
		} // catch
		finally
		{
			/* RELEASE CONNECTION */
			if(tConnection != null)
			{
				tConnection.releaseConnection();
			}
		} // finally
	}

	/**
	 * The DirectoryType enumerated class is used to track the full directory path for the
	 * various types of directories used by the jetty service, together with the file
	 * filter used for each of them.
	 *
	 */
	public static enum DirectoryType
	{
		GAI,
		CATEGORIES, CUSTOMCATEGORIES,;

		/**
		 * Return the directory mapping onto this product installation.
		 *
		 * @return
		 */
		public final String getDirectory()
		{
			String tRetVal = null;
			switch(this)
			{
				case GAI:
					tRetVal = utilProductPaths.getGaiDirectory();
					break;
				case CATEGORIES:
					tRetVal = utilProductPaths.getCategoriesDirectory();
					break;
				case CUSTOMCATEGORIES:
					tRetVal = utilProductPaths.getCustomCategoriesDirectory();
					break;
			}

			return tRetVal;
		}

		/**
		 * Return the file filter to use when matching files to delete.
		 *
		 * @return
		 */
		public final FileFilter getFileFilter()
		{
			FileFilter tRetVal = null;
			switch(this)
			{
				case GAI:
					tRetVal = new FileFilter()
					{

						@Override
						public String toString()
						{
							return "gai*.cfg";
						}

						@Override
						public boolean accept(File pPathname)
						{
							return pPathname.getName().endsWith(".cfg") && pPathname.getName().startsWith("gai");
						}
					};
					break;
				default:
					tRetVal = new FileFilter()
					{
						@Override
						public String toString() { return "*.cfg"; }
						@Override
						public boolean accept(File pPathname) { return pPathname.getName().endsWith(".cfg"); }
					};
					break;
			}

			return tRetVal;
		}
	}

	/**
	 * Query the product update server and decide if there is another product update
	 * available to install. If there is, inform the user via the system event log and
	 * queue a ProductUpdateJob.
	 *
	 * @param pbetaRelease - TRUE to use the internal download location
	 * @return Returns the job identifier number for the ProductUpdateJob. If no job was initiated,
	 * a -1 is returned.
	 */
	public static final int runProductUpdate(boolean pbetaRelease)
	{
		final String CMETHOD = "runProductUpdate";

		// update flag is set to false.
		boolean tUpdateFlag = false;
		int tJobId = -1;

		// system input stream properties.
		FileHandle tVersionFile = new FileHandle(utilProductPaths.createDbPath("version.txt"));

		// get shorthand reference to admin settings
		cfsCfgMaster tConfig = CfsData.cfsConfig;

		// download location, build number, download file names and size.
		String tDownloadLocation = null;
		String tBuildNumber = null;
		String tHttpFileName = null;
		String tFtpFileName = null;
		String tFileSize = null;

		// create file helper to read the file.
		FileHelper tVersionHelper = new FileHelper();

		tConfig.getProxyMode();

		if (tVersionHelper.openFile(tVersionFile))
		{
			String tLine = tVersionHelper.readLine(tVersionFile);

			//get the product code
			String tProductCode = null;

			// process the file and read properties.
			while (tLine != null)
			{
				// lowercase line and check for match.
				if (tLine.toLowerCase().startsWith("product_code="))
				{
					tProductCode = StringUtils.getTokenAt(tLine.trim(), "=", 2);
				}
				else if (tLine.toLowerCase().startsWith("http="))
				{
					tDownloadLocation = StringUtils.getTokenAt(tLine.trim(), "=", 2);
				}
				else if (tLine.toLowerCase().startsWith("ftp="))
				{
					StringUtils.getTokenAt(tLine.trim(), "=", 2);
				}

				//read next line
				tLine = tVersionHelper.readLine(tVersionFile);
			}

			// close the file when finished
			tVersionHelper.closeFile(tVersionFile);

			//json object used to hold the request
			JSONObject tJson = new JSONObject();

			// add the product name
			tJson.put("product", tProductCode);

			// add the serial number
			tJson.put("serial", CfsData.cfsConfig.serialNumberGet());

			//add the version
			tJson.put("version", cfsCfgMaster.g.getVersion());

			// add the notification that this is an internal request.
			tJson.put("internal", pbetaRelease);

			// attach to the url query
			String tUrlQuery = "wcpu=" + utilBase64.base64EncodeUrl(tJson.toString());

			/* CHECK FOR BETA RELEASE */
			if (pbetaRelease)
			{
				//create a path to internal downloads (BETA version), skipping the "http://" prefix
				String tBetaPrefix = "http://staging.example/";
				tDownloadLocation = tBetaPrefix
										+ tDownloadLocation.substring(tDownloadLocation.indexOf("/", 7) + 1, tDownloadLocation.length());

				//internal download host
				String tInternalHost = "files.example";
			}

			if(tDownloadLocation != null)
			{
				//Get the name of the download file
				int tLastSlashIndex = tDownloadLocation.lastIndexOf('/');
				String tDownloadFile = utilProductPaths.createPath(cfsCfgMaster.cfgPath, tLastSlashIndex >= 0 ? tDownloadLocation
																							  .substring(tLastSlashIndex + 1)
																							  : tDownloadLocation);

				if (logging.getInstance().pdebugReady())
				{
					logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "BEGIN:HTTP");
				}

				// use the proxy if the license is valid
				String tProxyMode = tConfig.getLicenseValid() ? "PROXY" : "N/A";

				// download arguments: type, location, proxy mode, host, port, user, password, domain, target, kind, query
				String[] tHttpArgs = {"Manual", tDownloadLocation, tProxyMode, tConfig.getProxyHost(), "" + tConfig.getProxyPort(),
						tConfig.getProxyUser(), tConfig.getProxyPassword(), tConfig.getProxyDomain(), tDownloadFile, "product", tUrlQuery};

				HttpDownloader tDownloader = new HttpDownloader();
				tDownloader.setHttpParameters(tHttpArgs);
				tDownloader.updateDescription("Downloading product update " + tHttpArgs[1]);

				// downloaded flag
				boolean tDownloaded = tDownloader.download();

				// test if able to retrieve update file information.
				if (!tDownloaded)
				{
					// message.
					if (logging.getInstance().perrReady())
					{
						logging.getInstance().perr(CURRENT_CLASS_NAME, CMETHOD, "ERROR:HTTP failed("
														 + tDownloadLocation + ")");
					}
				}

				// message.
				if (logging.getInstance().pdebugReady())
				{
					logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "END:HTTP");
				}

				// version to download.
				String tVersion = "";

				// test for successful download before continuing.
				if(tDownloaded)
				{
					Path tPath;
					String tAnnouncementText;

					//attempt to parse the downloaded information.
					try
					{
						//read the file into a string
						tPath = Paths.get(tDownloadFile);
						tAnnouncementText = new String(Files.readAllBytes(tPath));

						//clean up file.
						Files.delete(tPath);

						// create json response
						JSONObject rsp = new JSONObject(utilBase64.base64DecodeUrl(tAnnouncementText));

						// handle json response with details
						if (!rsp.has("error") && rsp.has("details"))
						{
							JSONObject tDetails = rsp.getJSONObject("details");

							// add the version line to the display
							tVersion = tDetails.optString("VERSION");
							tBuildNumber = tDetails.optString("BUILD");
							tHttpFileName = tDetails.optString("HTTP");
							tFtpFileName = tDetails.optString("FTP");
							tFileSize = tDetails.optString("SIZE");

							// display version, if any
							if(logging.getInstance().pdebugReady())
							{
								logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "VERSION(" + tVersion + ")");
							}

							// display build number
							if(logging.getInstance().pdebugReady())
							{
								logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "BUILD NUMBER(" + tBuildNumber + ")");
							}

							// display file to download, if any
							if(logging.getInstance().pdebugReady())
							{
								logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "HTTP FILE LOCATION(" + tHttpFileName + ")");
							}

							// display file to download, if any
							if(logging.getInstance().pdebugReady())
							{
								logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "FTP FILE LOCATION(" + tFtpFileName + ")");
							}

							// display file size, if any
							if(logging.getInstance().pdebugReady())
							{
								logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "FILE Size(" + tFileSize + ")");
							}

							//version and file to download needed before continuing processing
							if(tVersion.equals("") || (tHttpFileName.equals("") && tFtpFileName.equals("")))
							{
								//overriding error statement, this is not an error
								if(logging.getInstance().perrReady())
								{
									logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD, "File downloaded not a product update information file.");
								}
							}
							else //continue processing
							{
								//display
								if(logging.getInstance().pdebugReady())
								{
									logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD,
											   "Versions:current(" + cfsCfgMaster.g.getVersion() + ")available(" + tVersion + ")");
								}

								//display
								if(logging.getInstance().pdebugReady())
								{
									logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD,
											   "Builds:current(" + cfsCfgMaster.g.getCategoryBuild() + ")available(" + tBuildNumber + ")");
								}

								//check the version first
								if(!pbetaRelease && ProductVersion.isNewerVersion(tVersion, cfsCfgMaster.g.getVersion()))
								{
									tUpdateFlag = true;

									if(logging.getInstance().pdebugReady())
									{
										logging.getInstance().pdebug(CURRENT_CLASS_NAME, CMETHOD,
												"There is a product update available. The product version is not current.");
									}

									/* LOG UPDATE AVAILABLE ON NOTIFICATIONS PAGE */
									loggingEvent.system("A product update is available. Current version is "
											+ cfsCfgMaster.g.getVersion()
											+ " and update is version "
											+ tVersion
											+ ".");
								}
								//check the build next
								else
								{
									//get the local and the latest build numbers
									long tLocalBuild = IntParser.parseLongOr(0, cfsCfgMaster.g.getCategoryBuild());
									long tLatestBuild = IntParser.parseLongOr(0, tBuildNumber);

									//check this now
									if(pbetaRelease  || tLatestBuild > tLocalBuild)
									{
										tUpdateFlag = true;

										//display
										if(logging.getInstance().pminReady())
										{
											logging.getInstance().pmin(CURRENT_CLASS_NAME, CMETHOD,
													   "There is a product update available. The product build is not current.");
										}

										/* LOG UPDATE AVAILABLE ON NOTIFICATIONS PAGE */
										loggingEvent.system("A product update is available. Current build is "
												+ cfsCfgMaster.g.getCategoryBuild()
												+ " and update is build "
												+ tBuildNumber
												+ ".");
									}
									else
									{
										//display
										tUpdateFlag = false;

										if(logging.getInstance().pminReady())
										{
											logging.getInstance().pmin(CURRENT_CLASS_NAME, CMETHOD,
													   "There is no product update available. The product is current.");
										}
									}
								}
							}
						}
						else
						{
							//error parsing response
							if(logging.getInstance().perrReady())
							{
								logging.getInstance().perr(CURRENT_CLASS_NAME, CMETHOD, "ERROR: Unable to parse product update info response. " + rsp.toString());
							}
						}
					}
					//make sure to include io errors
					catch(IOException tEx)
					{
						if(logging.getInstance().perrReady())
						{
							logging.getInstance().perr(CURRENT_CLASS_NAME, CMETHOD, "ERROR: Unable to parse product update info. " + tEx);
						}

						if(logging.getInstance().perrReady())
						{
							logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, CMETHOD, tEx);
						}
					}
				}
			}
		} // get build number
		else //could not open file
		{
			/* ERROR: VERSION FILE COULD NOT BE OPENED FOR PROCESSING */
			if(logging.getInstance().perrReady())
			{
				logging.getInstance().perr(CURRENT_CLASS_NAME,  CMETHOD, "ERROR: Local Version file for product could not be read.");
			}
		}

		// test for download
		if (tUpdateFlag)
		{
			//set up download file path.
			int tLastSlashIndex = tHttpFileName.lastIndexOf('/');
			String tDownloadFile = utilProductPaths.createPath(cfsCfgMaster.cfgPath, tLastSlashIndex >= 0
					   ? tHttpFileName.substring(tLastSlashIndex + 1) : tHttpFileName);

			// use the proxy if the license is valid
			String tProxyMode = tConfig.getLicenseValid() ? "PROXY" : "N/A";

			// http download arguments
			String[] tHttpArgs = {"Manual", tHttpFileName, tProxyMode, tConfig.getProxyHost(), "" + tConfig.getProxyPort(),
					tConfig.getProxyUser(), tConfig.getProxyPassword(), tConfig.getProxyDomain(), tDownloadFile, "product",
					tFileSize, tConfig.getRetentionDays25y()};

			// ftp download arguments, port defaults to 21 and credentials are stored ROT13 encoded
			String[] tFtpArgs = {"Manual", tConfig.getProxyMode(), tConfig.getSmtpHost(),
					IntParser.parseStringOr("21", tConfig.getHttpsPort()), RotCipher.decodeROT13(tConfig.getLogLevel()),
					RotCipher.decodeROT13(tConfig.getLogFormat()), "PASSIVE", tFtpFileName, tDownloadFile, "product",
					tFileSize, tConfig.getRetentionDays25y()};

			//QUEUE IT
			ProductUpdateJob tProductUpdateJob = new ProductUpdateJob(tHttpArgs, tFtpArgs, cfsCfgMaster.cfgPath,
					   cfsCfgMaster.g);
			tJobId = jobQueue.getInstance().enqueue(tProductUpdateJob, true);
		}

		return tJobId;
	}

}
