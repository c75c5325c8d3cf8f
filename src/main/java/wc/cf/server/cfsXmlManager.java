package wc.cf.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import unnamed.LogfileRemoteCommands;
import unnamed.AbstractJob;
import unnamed.JobDefaults;
import unnamed.PathResolver;
import unnamed.ElapsedTimer;
import unnamed.FileHelper;
import unnamed.LogfileDeleteJob;
import unnamed.LogConfigurationEngine;
import unnamed.LogfileImportData;
import unnamed.ConfigParser;
import unnamed.LogfilesReader;
import unnamed.XmlTagsMaster;
import unnamed.TimeUtils;

import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogfileConfiguration;
import wc.utils.array.array;
import wc.utils.array.arrayData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfiles;
import wc.utils.xml.xmlLogfilesDb;

/**
 * This class basically encapsulates a set of logfile paths and prefixes.  It maintains a set of
 * xmlLogfiles each of which holds all the data for a particular logfile.
 */
public class cfsXmlManager
{
/**
 * Current Class Name
 */
private final static String CURRENT_CLASS_NAME = "cfsXmlManager";
/**
 * Selects all logfile configurations
 */
public final static String	ALL_CONFIGURED_LOGFILES	= "all";
/**
 * Non-existant alias returned
 */
public final static String	ALIAS_NOT_FOUND			= "ALIAS NOT FOUND";

/**
 * Location of the base configuration directory
 */
private String				BASE_DIR			= "config";
/**
 * This references the current active configuration of the system and provides modifiable data
 */
private cfsCfgMaster		cfg					= null;
/**
 * Location of the data storage location on the hard drive
 */
private String				storageFile			= null;
/**
 * This is a set of configured logfiles, which allows iteration.
 */
private Set<xmlLogfiles>	listing				= null;
/**
 * Temporary logfile configurations, keyed by identifier.
 */
private Map<String, xmlLogfiles>	templisting	= null;

/**
 * The Constructor initializes internal structures and loads the stored configurations.
 *
 * @param inConfig Used to intialize internal cfsCfgMaster
 */
public cfsXmlManager(cfsCfgMaster inConfig)
{
	/**
	 * Get the current safe path for the logfilesManager.xml filename.
	 */
	storageFile = utilProductPaths.createDbPath("logfilesManager.xml");
	cfg = inConfig;
	// Iteration order everywhere follows the TreeSet ordering of xmlLogfiles; the synchronized
	// wrappers make each single call atomic, not a whole iteration.
	listing = Collections.synchronizedSet(new TreeSet<xmlLogfiles>());
	templisting = Collections.synchronizedMap(new HashMap<String, xmlLogfiles>());
	// readXml must follow creating the collections because it clears and refills listing;
	// deleteUnusedDirs runs after it so the loaded uids keep their directories.
	readXml();
	deleteUnusedDirs();
}

/**
 * Adds a temporary logfile configuration.  Database configurations get the defaults of their
 * type for any missing connection values.
 *
 * @param uid key of the temporary configuration
 * @param type identifies the type of product which is being summarized
 * @param path location on the file system where the logfiles are stored
 */
public void addTemp(	String uid,
						String type,
						String path,
						String dbPort,
						String dbName,
						String dbUser,
						String dbPassword,
						int winPort,
						boolean syslogEnabled,
						int syslogPort,
						String syslogPortType,
						String syslogFilter)
{
	String methodName	= "addTemp";

	xmlLogfiles xlog = null;

	// Only a DatabaseConfiguration gets connection defaults; anything else, null included, takes
	// the plain branch.
	LogfileConfiguration config			= LogConfigurationEngine.getInstance().getConfiguration(type);

	if (config instanceof DatabaseConfiguration)
	{
		DatabaseConfiguration	dbConfig	= (DatabaseConfiguration) config;

		// Only null values are replaced by the type's defaults; empty strings are kept.
		if (dbPort == null)
		{
			dbPort = Integer.toString(dbConfig.defaultPortGet());
		}

		if (dbName == null)
		{
			dbName = dbConfig.defaultDatabaseGet();
		}

		if (dbUser == null)
		{
			dbUser = dbConfig.defaultUsernameGet();
		}

		if (dbPassword == null)
		{
			dbPassword = dbConfig.defaultPasswordGet();
		}

		xlog = new xmlLogfilesDb(	cfg,
									type,
									path,
									dbPort,
									dbName,
									dbUser,
									dbPassword,
									winPort);
	}
	else
	{
		// Plain configurations get an empty prefix and no database settings.
		xlog = new xmlLogfiles(cfg, type, path, "", Integer.valueOf(winPort));
	}

	// Syslog values are applied only when enabled; otherwise the configuration keeps what it was
	// built with.
	if (syslogEnabled)
	{
		xlog.syslogEnabledSet(true);
		xlog.syslogPortSet(syslogPort);
		xlog.syslogPortTypeSet(syslogPortType);
		xlog.syslogFilterSet(syslogFilter);
	}

	// A second call with the same uid replaces the earlier temporary; temporaries are never
	// written to the storage file.
	templisting.put(uid, xlog);
}

public xmlLogfiles getTemp(String uid)
{
	String	methodName	= "getTemp";

	return templisting.get(uid);
}

public xmlLogfiles deleteTemp(String uid)
{
	return templisting.remove(uid);
}

/**
 * This is the add command.  In the event you need to add a new logfile to the configuration
 * dump it in this method.
 *
 * @param newlogfile the logfile configuration to add
 */
public void add(xmlLogfiles newlogfile)
{
	String methodName = "add";
	// Null is ignored; a missing uid or alias is generated before the configuration's xml and data
	// are stored, and no duplicate check is made here.
	if (newlogfile != null)
	{
		if (newlogfile.uidGet() == null)
		{
			newlogfile.uidSet(findEmptyUid());
		}

		if (newlogfile.aliasGet() == null)
		{
			newlogfile.aliasSet(validateAlias(newlogfile.typeOfProxyGet()));
		}

		newlogfile.setXmlFile();
		newlogfile.putConfiguredData();
		listing.add(newlogfile);
		write();
	}
}

public void addOnly(String type, String path, String prefix, int uid)
{
	String methodName = "add";

	// Every existing configuration and its xml data is deleted first, so this becomes the only
	// configuration.
	deleteAll();

	xmlLogfiles newlogfile = new xmlLogfiles(cfg, type, path, prefix, Integer.valueOf(uid));

	if (newlogfile.uidGet() == null)
	{
		newlogfile.uidSet(findEmptyUid());
	}

	if (newlogfile.aliasGet() == null)
	{
		newlogfile.aliasSet(validateAlias(type));
	}

	newlogfile.setXmlFile();
	listing.add(newlogfile);
	write();
}

public String getAliasByUid(String logfileUid)
{
	String methodName = "getAliasByUid";
	String alias = ALIAS_NOT_FOUND;
	if (logfileUid != null)
	{
		// "all" matches here in any case; null or unknown uids give ALIAS_NOT_FOUND.
		if (logfileUid.equalsIgnoreCase(ALL_CONFIGURED_LOGFILES))
		{
			alias = "All";
		}
		else
		{
			xmlLogfiles xlogfile = getXmlLogfiles(logfileUid);
			if (xlogfile != null)
			{
				alias = xlogfile.aliasGet();
			}
		}
	}
	return (alias);
}

public String getTypeOfProxyByUid(LogfileImportData importData)
{
	String			methodName	= "getTypeOfProxyByUid";
	String			proxyType	= "UNKNOWN";

	xmlLogfiles xlogfile = null;
	// Without a suffix only temporaries are searched and the first match in HashMap order wins;
	// with a suffix it is taken as a permanent configuration uid. No match gives "UNKNOWN".
	if (importData.getSuffix() == null)
	{
		// get name of matching type of proxy
		Iterator<xmlLogfiles> i = templisting.values().iterator();
		while (i.hasNext())
		{
			xlogfile = i.next();
			if(xlogfile.containsUtilLogfileData(importData))
			{
				proxyType = xlogfile.typeOfProxyGet();
				break;
			}
		}
	}
	else
	{
		xlogfile = getXmlLogfiles(importData.getSuffix());
		if (xlogfile != null)
		{
			proxyType = xlogfile.typeOfProxyGet();
		}
	}

	return proxyType;
}

public boolean getSynchronousFlag(LogfileImportData importData)
{
	// Defaults to true when nothing matches; lookup follows the same rules as getTypeOfProxyByUid.
	boolean			isSynchronous	= true;

	xmlLogfiles xlogfile = null;
	if (importData.getSuffix() == null)
	{
		// find the matching temporary configuration
		Iterator<xmlLogfiles> i = templisting.values().iterator();
		while (i.hasNext())
		{
			xlogfile = i.next();
			if(xlogfile.containsUtilLogfileData(importData))
			{
				isSynchronous = xlogfile.isSynchronous();
				break;
			}
		}
	}
	else
	{
		xlogfile = getXmlLogfiles(importData.getSuffix());
		if (xlogfile != null)
		{
			isSynchronous = xlogfile.isSynchronous();
		}
	}

	return isSynchronous;
}

/**
 * This is the add command.  In the event you need to add a new logfile to the configuration
 * dump it in this method.
 *
 * @param type identifies the type of product which is being summarized
 * @param path location on the file system where the logfiles are stored
 * @param prefix prefix of the logfiles
 * @param uid unique identifier for this
 * @return null if not added or a pointer to the xmlLogfiles that was just added
 */
public xmlLogfiles add(String type, String path, String prefix, int uid)
{
	String methodName = "add";

	xmlLogfiles newLogs	= null;
	// "NONE" as the ignored uid lets every existing configuration take part, and the uid argument
	// plays no part in matching; only type and trimmed path count.
	xmlLogfiles xlogs	= duplicateGet(type, path, uid, "NONE");

	if (xlogs == null)
	{
		// add it
		newLogs = new xmlLogfiles(cfg, type, path, prefix, Integer.valueOf(uid));

		if (newLogs.uidGet() == null)
		{
			newLogs.uidSet(findEmptyUid());
		}

		if (newLogs.aliasGet() == null)
		{
			newLogs.aliasSet(validateAlias(type));
		}

		newLogs.setXmlFile();
		// Deleting any configuration that already holds the new uid enqueues its delete job and
		// removes its xml directory, so a uid collision replaces the old configuration and its
		// data instead of failing.
		delete(newLogs.uidGet());
		listing.add(newLogs);
		write();
		deleteUnusedDirs();
	}
	else
	{
		if (logging.getInstance().perrReady())
		{
			logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Cannot add configuration (" + type + "," + path + "," + uid + "), because it already exists as (" + xlogs.aliasGet() + ")");
		}
	}
	// Null when a configuration with the same type and path already exists; that case is only
	// logged.
	return (newLogs);
}

public boolean duplicateCheck(String type, String path, int uid, String ignoreConfigurationId)
{
	String			methodName	= "duplicateCheck";
	boolean			contains	= false;

	// Path must not be null. Only one trailing separator is removed: with "/" as separator,
	// "/logs/" becomes "/logs" but "/logs//" becomes "/logs/". Type and path are compared exactly.
	if (path.endsWith(utilProductPaths.getFileSeparator()))
	{
		// remove the trailing slash
		path = path.substring(0, path.length() - 1);
	}

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles xlog = i.next();
		if (!xlog.uidGet().equals(ignoreConfigurationId))
		{
			if (	(xlog.typeOfProxyGet().equals(type)) &&
					((xlog.pathGet().equals(path))))
			{
				contains = true;
				break;
			}
		}
	}

	return contains;
}

/**
 * Finds an existing configuration with the same type and path.
 *
 * @param type identifies the type of product which is being summarized
 * @param path location on the file system where the logfiles are stored
 * @param uid unique identifier for this
 * @param ignoreConfigurationId configuration that is not compared
 * @return the matching configuration or null
 */
public xmlLogfiles duplicateGet(String type, String path, int uid, String ignoreConfigurationId)
{
	String			methodName	= "duplicateGet";

	xmlLogfiles			xlogs	= null;
	// Same trimming and matching as duplicateCheck; the first match in listing order is returned.
	if (path.endsWith(utilProductPaths.getFileSeparator()))
	{
		// remove the trailing slash
		path = path.substring(0, path.length() - 1);
	}

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles xlog = i.next();
		if (!xlog.uidGet().equals(ignoreConfigurationId))
		{
			if (	(xlog.typeOfProxyGet().equals(type)) &&
					((xlog.pathGet().equals(path))))
			{
				xlogs = xlog;
				break;
			}
		}
	}

	return xlogs;
}

/**
 * This will return all the files to be summarized, which are found for all the configured logfiles.
 *
 * @param startTime the beginning timeframe for which we want to identify the files
 * @param stopTime the end of the timeframe we to identify files in
 * @return list of files within the desired timeframe
 */
public List<LogfileImportData> getLogsForTimeframe(long startTime, long stopTime)
{
	String					methodName	= "getLogsForTimeframe";
	List<LogfileImportData>	validFiles	= new ArrayList<LogfileImportData>();

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		List<LogfileImportData> configValidFiles = config.getLogsForTimeframe(startTime, stopTime, true);
		Iterator<LogfileImportData> j = configValidFiles.iterator();
		while (j.hasNext())
		{
			validFiles.add(j.next());
		}
	}

	return validFiles;
}

/**
 * This will return all the files to be summarized, which are found for the selected logfile configuration.
 *
 * @param logfilesUid only return logfiles for this logfile configuration
 * @param startTime the beginning timeframe for which we want to identify the files
 * @param stopTime the end of the timeframe we to identify files in
 * @return list of files within the desired timeframe
 */
public List<LogfileImportData> getLogsForTimeframe(String logfilesUid, long startTime, long stopTime)
{
	String					methodName	= "getLogsForTimeframe";
	List<LogfileImportData>	validFiles	= new ArrayList<LogfileImportData>();

	// Null or exactly "all" selects every configuration; an unknown uid yields an empty list.
	if ((logfilesUid != null) && (!logfilesUid.equals(ALL_CONFIGURED_LOGFILES)))
	{
		xmlLogfiles xlogfile = getXmlLogfiles(logfilesUid);
		if (xlogfile != null)
		{
			List<LogfileImportData>	configValidFiles	= xlogfile.getLogsForTimeframe(startTime, stopTime, true);
			Iterator<LogfileImportData> j = configValidFiles.iterator();
			while (j.hasNext())
			{
				validFiles.add(j.next());
			}
		}
	}
	else
	{
		validFiles.addAll(getLogsForTimeframe(startTime, stopTime));
	}

	return validFiles;
}


/**
 * The xml version of the summary report processor requires the files of all logfiles in the xml directory within
 * the timeframe.
 *
 * @param startTime the start point of the timeframe.
 * @param stopTime the end point of the timeframe
 * @return the files within the window of time.
 */
public Vector<LogfileImportData> getXmlForTimeframe(long startTime, long stopTime)
{
	String							methodName	= "getXmlForTimeframe";
	Vector<LogfileImportData>			validFiles	= new Vector<LogfileImportData>();

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		Iterator<LogfileImportData> j = config.getXmlForTimeframe(startTime, stopTime).iterator();
		while (j.hasNext())
		{
			validFiles.add(j.next());
		}
	}
	return validFiles;
}

/**
 * The xml version of the summary report processor requires the files of all logfiles in the xml directory within
 * the timeframe.
 *
 * @param uid only select files off this uid
 * @param startTime the start point of the timeframe.
 * @param stopTime the end point of the timeframe
 * @return the files within the window of time.
 */
public Vector<LogfileImportData> getXmlForTimeframe(String uid, long startTime, long stopTime)
{
	String							methodName	= "getXmlForTimeframe";
	Vector<LogfileImportData>			validFiles	= new Vector<LogfileImportData>();

	if ((uid != null) && (!uid.equals(ALL_CONFIGURED_LOGFILES)))
	{
		xmlLogfiles xlogfile = getXmlLogfiles(uid);
		if (xlogfile != null)
		{
			Iterator<LogfileImportData> j = xlogfile.getXmlForTimeframe(startTime, stopTime).iterator();
			while (j.hasNext())
			{
				validFiles.add(j.next());
			}
		}
	}
	else
	{
		validFiles.addAll(getXmlForTimeframe(startTime, stopTime));
	}

	return validFiles;
}

/**
 * Returns the file names of all logfiles within the timeframe.
 *
 * @param uid only select files off this uid
 * @param startTime the start point of the timeframe.
 * @param stopTime the end point of the timeframe
 * @return a unique set of (String)filenames within the window of time.
 */
public Set<String> getFilenamesForTimeframe(String uid, long startTime, long stopTime)
{
	String			methodName	= "getFilenamesForTimeframe";
	// The TreeSet drops duplicate full paths and sorts them; with a single uid the scan stops at
	// the first configuration holding it.
	Set<String>	validFiles	= new TreeSet<String>();

	boolean selectAll = ((uid == null) || (uid.equals(ALL_CONFIGURED_LOGFILES)));

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		if ((selectAll) || (config.uidGet().equals(uid)))
		{
			Iterator<LogfileImportData> validIterator = config.getLogsForTimeframe(startTime, stopTime, false).iterator();
			while (validIterator.hasNext())
			{
				validFiles.add(validIterator.next().getFullPath());
			}
			if (!selectAll)
			{
				break;
			}
		}
	}

	return validFiles;
}

/**
 * This will return all the files to be imported for the enabled logfile configurations, skipping
 * syslog configurations that do not import directly.
 *
 * @param uid only select files off this uid
 * @param startTime the beginning timeframe for which we want to identify the files
 * @param stopTime the end of the timeframe we to identify files in
 * @return list of files within the desired timeframe
 */
public List<LogfileImportData> getLogsToImport(String uid, long startTime, long stopTime)
{
	String							methodName		= "getLogsToImport";
	List<LogfileImportData>			validLogs		= new ArrayList<LogfileImportData>();
	boolean selectAll = ((uid == null) || (uid.equals(ALL_CONFIGURED_LOGFILES)));

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		// Syslog configurations are skipped unless direct import is disabled for them, and
		// disabled configurations are skipped even when their uid is requested.
		if (config.isSyslogEnabled() && !config.isDirectImportDisabled())
		{
			if (logging.getInstance().pdebugReady())
			{
				logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "Syslog import enabled config (" + config.aliasGet() + ")....SKIP!");
			}
			continue;
		}

		if (!config.isConfigEnabled())
		{
			if (logging.getInstance().pdebugReady())
			{
				logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "Log config disabled (" + config.aliasGet() + ")....SKIP!");
			}
			continue;
		}

		// No break: the scan continues past a uid match.
		if ((selectAll) || (config.uidGet().equals(uid)))
		{
			List<LogfileImportData>	configValidFiles	= config.getLogsToImport(startTime, stopTime);
			Iterator<LogfileImportData> j = configValidFiles.iterator();
			while (j.hasNext())
			{
				validLogs.add(j.next());
			}
		}
	}

	return validLogs;
}

public Vector<LogfileImportData> getSortedOldFormatLogsVector()
{
	String				methodName	= "getSortedOldFormatLogsVector";
	Vector<LogfileImportData>	validFiles	= new Vector<LogfileImportData>();

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		// Entries are appended per configuration in listing order; the combined vector is not
		// re-sorted.
		Iterator<LogfileImportData> j = config.getSortedOldFormatLogsIterator().iterator();
		while (j.hasNext())
		{
			validFiles.add(j.next());
		}
	}

	return validFiles;
}


public Vector<LogfileImportData> getSortedUtilLogfileDataVector()
{
	String				methodName	= "getSortedUtilLogfileDataVector";
	Vector<LogfileImportData>	validFiles	= new Vector<LogfileImportData>();

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		Iterator<LogfileImportData> j = config.getSortedUtilLogfileDataIterator().iterator();
		while (j.hasNext())
		{
			validFiles.add(j.next());
		}
	}

	return validFiles;
}

public Vector<LogfileImportData> getSortedInvalidLogsVector()
{
	String				methodName	= "getSortedInvalidLogsVector";
	Vector<LogfileImportData>	validFiles	= new Vector<LogfileImportData>();

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		Iterator<LogfileImportData> j = config.getSortedInvalidLogsIterator().iterator();
		while (j.hasNext())
		{
			validFiles.add(j.next());
		}
	}

	return validFiles;
}

public Vector<LogfileImportData> getLogsToReadVector()
{
	return getLogsToReadVector(null);
}

public Vector<LogfileImportData> getLogsToReadVector(AbstractJob job)
{
	String				methodName	= "getLogsToReadVector";
	Vector<LogfileImportData>	validFiles	= new Vector<LogfileImportData>();

	// Entries of the job owner's temporary come first, then those of every permanent
	// configuration, with no deduplication; a null job gives only permanent entries.
	if ((job != null)&&(job.getOwner()!=null)&&(getTemp(job.getOwner())!=null))
	{
		if (logging.getInstance().pdebugReady())
		{
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "Getting listing from temp!");
		}
		Iterator<LogfileImportData> j = getTemp(job.getOwner()).getLogsToReadIterator().iterator();
		while (j.hasNext())
		{
			validFiles.add(j.next());
		}
	}

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		if (logging.getInstance().pdebugReady())
		{
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "Getting listing from all!");
		}
		Iterator<LogfileImportData> j = config.getLogsToReadIterator().iterator();
		while (j.hasNext())
		{
			validFiles.add(j.next());
		}
	}

	return validFiles;
}

public Vector<LogfileImportData> getTempLogsToReadVector(AbstractJob job)
{
	String				methodName	= "getTempLogsToReadVector";
	Vector<LogfileImportData>	validFiles	= new Vector<LogfileImportData>();

	// Empty unless the job's owner has a temporary configuration.
	if ((job != null)&&(job.getOwner()!=null)&&(getTemp(job.getOwner())!=null))
	{
		if (logging.getInstance().pdebugReady())
		{
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "Getting listing from temp!");
		}
		Iterator<LogfileImportData> j = getTemp(job.getOwner()).getLogsToReadIterator(job).iterator();
		while (j.hasNext())
		{
			validFiles.add(j.next());
		}
	}

	return validFiles;
}

public void changeList()
{
	// Rereading before writing discards in-memory changes that were not yet written.
	readXml();
	write();
}

public boolean anyValidLogs(String uid)
{
	boolean any = false;
	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		if ((uid == null) || uid.equals(ALL_CONFIGURED_LOGFILES) || uid.equals(config.uidGet()))
		{
			if (logging.getInstance().pminReady())
			{
				logging.getInstance().pmin(CURRENT_CLASS_NAME, "anyValidLogs", "Checking any valid logfile for: " + config.aliasGet());
			}
			// The |= keeps checking every selected configuration rather than stopping at the first
			// true.
			any |= config.anyValidLogs();
		}
	}
	return any;
}

public boolean anyLogs(String uid)
{
	boolean any = false;
	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		if ((uid == null) || uid.equals(ALL_CONFIGURED_LOGFILES) || uid.equals(config.uidGet()))
		{
			if (logging.getInstance().pminReady())
			{
				logging.getInstance().pmin(CURRENT_CLASS_NAME, "anyLogs", "Checking any logfile for: " + config.aliasGet());
			}
			any |= config.anyLogs();
		}
	}
	return any;
}

public boolean anyFiles(String uid)
{
	boolean any = false;
	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		if ((uid == null) || uid.equals(ALL_CONFIGURED_LOGFILES) || uid.equals(config.uidGet()))
		{
			if (logging.getInstance().pminReady())
			{
				logging.getInstance().pmin(CURRENT_CLASS_NAME, "anyFiles", "Checking any files for: " + config.aliasGet());
			}
			any |= config.anyFiles();
		}
	}
	return any;
}

public boolean anyImportData()
{
	boolean anyData = false;
	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		anyData |= config.anyImportData();
	}

	return anyData;
}


public void updateLogfilesInformation()
{
	updateLogfilesInformation(null);
}


public synchronized void updateLogfilesInformation(AbstractJob job)
{
	// Synchronized on the manager, so concurrent refreshes run one after another.
	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		config.updateLogfilesInformation(job);
	}
}

public boolean setImportedTimes(LogfileImportData logfileData, long importStartTime, long importStopTime, long startTime, long stopTime)
{
	boolean updated = false;

	if (logfileData != null)
	{
		long firstTimeRecorded = logfileData.getFirstRecordedTime();
		long lastTimeRecorded = logfileData.getLastRecordedTime();
		long firstTimeImported = logfileData.getFirstImportedTime();
		long lastTimeImported = logfileData.getLastImportedTime();
		// Times are reconciled only when an import stop time or a start time is given and the
		// stored imported range is not inverted; otherwise only checkOldFormat runs, and the
		// method still returns true for any non-null data.
		if (((importStopTime != 0) || (startTime != 0)) && (lastTimeImported >= firstTimeImported))
		{
			// Both imported times at zero or below mean nothing was imported yet, so the given
			// times are stored unchanged.
			if ((firstTimeImported <= 0) && (lastTimeImported <= 0))
			{
				// new import
				logfileData.setTimes(importStartTime, importStopTime, startTime, stopTime);
			}
			else if ((firstTimeImported <= importStopTime) && (startTime > lastTimeImported))
			{
				// extends the previous import, keeping its first imported time
				logfileData.setTimes(importStartTime, firstTimeImported, startTime, stopTime);
			}
			else if ((importStopTime <= lastTimeRecorded) && (startTime >= firstTimeRecorded))
			{
				// The new range lies inside the recorded range here; no times are stored, and the
				// data is marked tampered only when its import stop time falls before the first
				// recorded time.
				if (importStopTime < firstTimeRecorded)
				{
					logfileData.setStatusTampered();
				}
			}
			else
			{
				// Any other overlap with the earlier import marks the data tampered without
				// storing the new times.
				logfileData.setStatusTampered();
			}
		}
		// Runs for every non-null entry, whether or not the times above changed, so the returned
		// true says nothing about stored times.
		logfileData.checkOldFormat();
		updated = true;
	}
	return updated;
}

public LogfileImportData getUtilLogfileData(String suffix)
{
	LogfileImportData	data	= null;

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		data = config.getUtilLogfileData(suffix);
		if (data != null)
		{
			break;
		}
	}

	return data;
}

public LogfileImportData getUtilLogfileData(String suffix, String logfileName)
{
	LogfileImportData data = null;
	// When the suffix matches no uid, all configurations are searched by logfile name and the
	// first returning data wins.
	xmlLogfiles xlogfile = getXmlLogfiles(suffix);
	if (xlogfile != null)
	{
		data = xlogfile.getUtilLogfileData(logfileName);
	}
	else
	{
		data = getUtilLogfileData(logfileName);
	}

	return data;
}

/**
 * Saves the configured data of every logfile configuration.  A secondary saves nothing.
 *
 * @return true if any of the paths saved to disk sucessfully.
 */
public synchronized boolean putConfiguredData()
{
	String					methodName	= "putConfiguredData";
	boolean					isSaved		= false;

	// A secondary reports success without saving; otherwise the result is true if any
	// configuration saved, and false for an empty listing.
	if (array.getInstance().isSecondary())
	{
		isSaved = true;
	}
	else
	{
		ElapsedTimer elapsedTimer = new ElapsedTimer();
		Iterator<xmlLogfiles> i = listing.iterator();
		while (i.hasNext())
		{
			xmlLogfiles config = i.next();
			isSaved |= config.putConfiguredData();
			if (logging.getInstance().pminReady())
			{
				logging.getInstance().pmin(	CURRENT_CLASS_NAME,
											methodName,
											"Just saved to disk (" + config.pathGet() + "," + config.prefixGet() + "," + config.pathPrefixHashGet() + ")");
			}
		}
		if (logging.getInstance().pminReady())
		{
			logging.getInstance().pmin(	CURRENT_CLASS_NAME,
										methodName,
										"Just saved to disk (" + listing.size() + ") paths and prefix in " + elapsedTimer.describe());
		}
	}
	return (isSaved);
}

/**
 * Updates the XML files of every logfile configuration.
 */
public synchronized void setXmlFile()
{
	String					methodName	= "setXmlFile";
	int						counter		= 0;
	ElapsedTimer			elapsedTimer	= new ElapsedTimer();

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		config.setXmlFile();
		if (logging.getInstance().pminReady())
		{
			logging.getInstance().pmin(	CURRENT_CLASS_NAME,
										methodName,
										"Just updated XML files (" + config.pathGet() + "," + config.prefixGet() + "," + config.pathPrefixHashGet() + ")");
		}
	}
	if (logging.getInstance().pminReady())
	{
		logging.getInstance().pmin(	CURRENT_CLASS_NAME,
									methodName,
									"Just update XML files (" + listing.size() + ") paths and prefix in " + elapsedTimer.describe());
	}
}

public void reloadLogfiles()
{
	String methodName = "reloadLogfiles";

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		config.putConfiguredData();
		loggingEvent.system("Reloaded the logfiles.xml file for \"" + config.pathGet() + "\"");
	}

	jobQueue.getInstance().interruptThreads(false);
}

public void reloadLogfiles(String uniqueName)
{
	String methodName = "reloadLogfiles";

	// Nothing happens when the name is not a known array member.
	arrayData dest = array.getInstance().arrayDataGet(uniqueName);
	if (dest != null)
	{
		Set<String> secondaries = new HashSet<String>(1);
		secondaries.add(dest.uniqueNameGet());

		Iterator<xmlLogfiles> i = listing.iterator();
		while (i.hasNext())
		{
			xmlLogfiles config = i.next();
			loggingEvent.system("Sent logfiles.xml file for \"" + config.pathGet() + "\" to \"" + dest.uniqueNameGet() + "\"");
		}

		jobQueue.getInstance().interruptThreads(false);
	}
}

/**
 * Returns a configured instance of the logfiles from its unique identifier.
 *
 * @param uid unique identifier from the user interface of the logs configuration
 * @return a pointer to the xml, which is configured for this specific logfile.  If you must change something about the logfiles this is how
 * you do it.
 */
public xmlLogfiles getXmlLogfiles(String uid)
{
	String					methodName	= "getXmlLogfiles";
	xmlLogfiles				xlogfile	= null;

	if (uid != null)
	{
		Iterator<xmlLogfiles> i = listing.iterator();
		while (i.hasNext())
		{
			xmlLogfiles config = i.next();
			if (config.uidGet().equals(uid))
			{
				xlogfile = config;
				break;
			}
		}
	}
	return xlogfile;
}

/**
 * This returns the logs configuration whose path matches the given one.
 *
 * @param xmlPathPrefixHash the path to match
 * @return the matching configuration or null;
 */
public xmlLogfiles getXmlLogfilesForSecondary(String xmlPathPrefixHash)
{
	xmlLogfiles xlogfile = null;
	if (xmlPathPrefixHash != null)
	{
		Iterator<xmlLogfiles> i = listing.iterator();
		while (i.hasNext())
		{
			xmlLogfiles config = i.next();
			// Compared against each configuration's path exactly; the first match wins.
			if (config.pathGet().equals(xmlPathPrefixHash))
			{
				xlogfile = config;
				break;
			}
		}
	}
	return (xlogfile);
}

/**
 * This returns the configurations in this manager
 *
 * @return the set of xmlLogfile configurations
 */
public Set<xmlLogfiles> getXmlLogfiles()
{
	// This is the live set; changes made through it are not stored until write runs.
	return (listing);
}

public void setRecordedTimes(LogfileImportData logfileImportData, long firstTimeRecorded, long lastTimeRecorded)
{
	if (logfileImportData != null)
	{
		// The suffix is taken as a configuration uid; without a match the recorded times go
		// straight onto the data.
		xmlLogfiles xlogfile = getXmlLogfiles(logfileImportData.getSuffix());
		if (xlogfile != null)
		{
			xlogfile.setRecordedTimes(logfileImportData, firstTimeRecorded, lastTimeRecorded);
		}
		else
		{
			logfileImportData.setRecordedTimes(firstTimeRecorded, lastTimeRecorded);
		}
	}
}

/**
 * This function deletes the specific configuration specified.
 *
 * @param uniqueLogConfigurationId unique identifier of the configuration to delete
 */
public void delete(String uniqueLogConfigurationId)
{
	String					methodName	= "delete";
	xmlLogfiles				xlogs		= null;

	if (uniqueLogConfigurationId != null)
	{
		Iterator<xmlLogfiles> i = listing.iterator();
		while (i.hasNext())
		{
			xlogs = i.next();
			if (xlogs.uidGet().equals(uniqueLogConfigurationId))
			{
				// The delete job uses fixed start and stop times, so it takes every xml file the
				// configuration reports between them, and it is queued before the configuration
				// leaves the listing.
				long startTime	= TimeUtils.parseDate("01:Jan:1980:12:00:00:" + TimeUtils.START_TIME_SUFFIX);
				long stopTime	= TimeUtils.parseDate("31:Dec:2037:11:59:59:" + TimeUtils.END_TIME_SUFFIX);
				LogfileDeleteJob logfileDeleteJob = new LogfileDeleteJob(	JobDefaults.getRemoveImportType(),
																			1,
																			xlogs.getXmlForTimeframe(startTime, stopTime),
																			xlogs.getKey(),
																			xlogs.getBaseMetricIndex());
				jobQueue.getInstance().enqueue(logfileDeleteJob, true);

				// Removal goes through the iterator so the set is not changed under the running
				// loop; the break below stops after the first uid match.
				i.remove();
				// delete the data directory after the job submit for delete
				String deletePathXml = utilProductPaths.getXmlWebDirectory() + utilProductPaths.getFileSeparator() + xlogs.uidGet();
				if (logging.getInstance().pdebugReady())
				{
					logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "Deleting recursively (" + deletePathXml + ")");
				}
				FileHelper.deleteRecursive(deletePathXml);

				write();
				deleteUnusedDirs();
				break;
			}
		}
	}
}

public void deleteAll()
{
	String	methodName = "deleteAll";

	// Each configuration gets its own delete job and directory removal, but the file is written
	// once after the loop; an empty listing still rewrites an empty file.
	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles xlogs = i.next();

		long startTime	= TimeUtils.parseDate("01:Jan:1980:12:00:00:" + TimeUtils.START_TIME_SUFFIX);
		long stopTime	= TimeUtils.parseDate("31:Dec:2037:11:59:59:" + TimeUtils.END_TIME_SUFFIX);
		LogfileDeleteJob logfileDeleteJob = new LogfileDeleteJob(JobDefaults.getRemoveImportType(), 1, xlogs.getXmlForTimeframe(startTime, stopTime), xlogs.getKey(), xlogs.getBaseMetricIndex());
		jobQueue.getInstance().enqueue(logfileDeleteJob, true);

		i.remove();
		String deletePathXml = utilProductPaths.getXmlWebDirectory() + utilProductPaths.getFileSeparator() + xlogs.uidGet();
		if (logging.getInstance().pdebugReady())
		{
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "Deleting recursively (" + deletePathXml + ")");
		}
		FileHelper.deleteRecursive(deletePathXml);
	}
	write();
	deleteUnusedDirs();
}

/**
 * Reads the stored configuration file into the cfsXmlManager.
 */
public void readXml()
{
	String				methodName	= "readXml";
	LogfilesReader		xRead		= new LogfilesReader(storageFile);
	xRead.load();

	// The file content replaces the entire listing; temporary configurations are untouched, and
	// in-memory changes not yet written are lost.
	listing.clear();
	Iterator<xmlLogfiles> i = xRead.getLogfiles().iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		// Each loaded configuration receives the active cfsCfgMaster before it joins the listing.
		config.init(cfg);
	}
	// Aliases are made unique before the configurations join the listing, which is ordered by
	// alias and would keep only one of each.
	aliasesSet(xRead.getLogfiles());
	listing.addAll(xRead.getLogfiles());
}

/**
 * Writes the current state of the cfsXmlManager to the configuration file.  Must be called
 * after modifying the structure of configurations in the manager, or none of the modifications
 * will remain in the configuration.
 */
public void write()
{
	String			methodName		= "write";
	ElapsedTimer	elapsedTimer	= new ElapsedTimer();
	try
	{
		File fop = new File(storageFile);
		FileOutputStream fos = new FileOutputStream(fop);
		OutputStreamWriter out = new OutputStreamWriter(fos, "utf-8");
		PrintWriter pw = new PrintWriter(out, true);
		// The file is overwritten in place as UTF-8: header tag, one toXml block per configuration
		// in listing order, then the footer; an empty listing still leaves header and footer.
		pw.println(XmlTagsMaster.getHeaderTag());
		Iterator<xmlLogfiles> i = listing.iterator();
		while (i.hasNext())
		{
			xmlLogfiles config = i.next();
			pw.println(config.toXml());
		}
		pw.println(XmlTagsMaster.getFooterTag());

		pw.close();
		fos.close();

		// this will send the configuration for secondaries.
		if (array.getInstance().hasSecondaries() && cfsCfgMaster.productInfo.isAutoSyncEnabled())
		{
			// Sent only after the local file is closed, and only when secondaries exist and
			// auto-sync is enabled.
			LogfileRemoteCommands xmlSender = new LogfileRemoteCommands();
			xmlSender.sendConfigurationsFileTo(array.getInstance().arraysCommGet());
		}
	}
	catch (Exception e)
	{
		// Any failure is logged and swallowed, so callers cannot tell whether the file was
		// written; the timing line below is logged either way.
		if (logging.getInstance().perrReady())
		{
			logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "Unable to Write to file(" + storageFile + ")");
		}
		if (logging.getInstance().perrReady())
		{
			logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, e);
		}
	}
	if (logging.getInstance().pdebugReady())
	{
		logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "Wrote (" + storageFile + ") in (" + elapsedTimer.describe() + ")");
	}
}

/**
 * verifies that the alias has no duplicates and assigns a new alias to the logs
 */
public void aliasesSet()
{
	aliasesSet(listing);
}

private static void aliasesSet(Set<xmlLogfiles> configs)
{
	String methodName = "aliasesSet";

	// The first configuration holding an alias keeps it; later duplicates, and configurations with
	// no alias, get their alias or proxy type plus the lowest "(n)" suffix not already in the set.
	// With two configurations aliased "A", the second becomes "A(1)".
	Set<String> aliases = new HashSet<String>();
	Iterator<xmlLogfiles> i = configs.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		if ((config.aliasGet() != null) && (!aliases.contains(config.aliasGet())))
		{
			aliases.add(config.aliasGet());
			continue;
		}
		else
		{
			String alias = config.aliasGet();
			if (alias == null)
			{
				alias = config.typeOfProxyGet();
			}
			String suffixAlias = alias;
			int counter = 1;
			while (aliases.contains(suffixAlias))
			{
				suffixAlias = alias + "(" + (counter++) + ")";
			}
			alias = suffixAlias;
			config.aliasSet(alias);
		}
	}
}

public Set<String> aliasesGet()
{
	String					methodName	= "aliasesGet";
	Set<String>				aliases		= new TreeSet<String>();

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		aliases.add(config.aliasGet());
	}

	return aliases;
}

public xmlLogfiles getConfigFromAlias(String alias)
{
	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		if (alias.equalsIgnoreCase(config.aliasGet()))
		{
			return config;
		}
	}
	return null;
}

public String getUidFromAlias(String alias)
{
	if (ALL_CONFIGURED_LOGFILES.equals(alias))
	{
		return ALL_CONFIGURED_LOGFILES;
	}
	xmlLogfiles config = getConfigFromAlias(alias);
	// getConfigFromAlias matches case-insensitively and needs a non-null alias; only an exact
	// "all" maps to ALL_CONFIGURED_LOGFILES.
	return (config != null) ? config.uidGet(): null;
}

private String findEmptyUid()
{
	String	methodName	= "findEmptyUid";
	// Uids double as directory names under the xml web directory, so the search tests the file
	// system, not the listing: BASE_DIR, then BASE_DIR(1), BASE_DIR(2) and so on. With "config"
	// and "config(1)" present, "config(2)" is returned.
	String	uid			= BASE_DIR;

	boolean notDirectory = false;
	int counter = 0;
	do
	{
		if (counter != 0)
		{
			uid = BASE_DIR + "(" + counter + ")";
		}
		else
		{
			uid = BASE_DIR;
		}

		String testingDir = utilProductPaths.getXmlWebDirectory() + utilProductPaths.getFileSeparator() + uid;
		if (logging.getInstance().pdebugReady())
		{
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "Checking if (" + testingDir + ") exists");
		}
		notDirectory = !(FileHelper.exists(testingDir));
		counter++;
	}
	while (notDirectory == false);

	return uid;
}

public String validateAlias(String alias)
{
	// Counter 0 tries the alias unchanged, then a "(n)" suffix is appended; if "proxy" and
	// "proxy(1)" are taken, "proxy(2)" is returned.
	String	methodName	= "validateAlias";
	Set<String>		aliases		= aliasesGet();

	String candidate = alias;
	boolean free = false;
	int counter = 0;
	do
	{
		if (counter != 0)
		{
			candidate = alias + "(" + counter + ")";
		}

		if (logging.getInstance().pdebugReady())
		{
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "Checking if (" + candidate + ") exists");
		}
		free = !(aliases.contains(candidate));
		counter++;
	}
	while (free == false);
	return candidate;
}

private void deleteUnusedDirs()
{
	String methodName = "deleteUnusedDirs";

	// Only directories that no configuration uid claims and whose name starts with "~" are
	// removed; other unknown directories and plain files stay. Errors are logged, not thrown.
	Set<String> uids = new HashSet<String>();
	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles xlogs = i.next();
		uids.add(xlogs.uidGet());
	}

	try
	{
		String dir = utilProductPaths.getXmlWebDirectory();
		File[] files = (new File(dir)).listFiles();
		if (files != null)
		{
			for (int j = 0; j < files.length; j++)
			{
				File file = files[j];
				if (file.isDirectory())
				{
					if (uids.contains(file.getName()))
					{
						if (logging.getInstance().pminReady())
						{
							logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "Directory ("+file.getAbsolutePath()+") already exists and in use.");
						}
					}
					else
					{
						if (file.getName().startsWith("~"))
						{
							if (logging.getInstance().pdebugReady())
							{
								logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "Deleting (" + file.getAbsolutePath() + ")");
							}
							FileHelper.deleteRecursive(file.getAbsolutePath());
						}
					}
				}
			}
		}
	}
	catch (Exception e)
	{
		if (logging.getInstance().perrReady())
		{
			logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR:(" + e + ")");
		}
	}
}

/**
 * @return this will return a timestamp indicating the very oldest logfile found
 */
public long getFirstStartTime()
{
	String methodName = "getFirstStartTime";

	// Configurations whose first start year is 1970 or earlier are ignored; with none left,
	// Long.MAX_VALUE is returned.
	long firstStartTime = Long.MAX_VALUE;
	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		if ((TimeUtils.getYear(config.firstStartTimeGet()) > 1970) && (config.firstStartTimeGet() < firstStartTime))
		{
			firstStartTime = config.firstStartTimeGet();
		}
	}

	return firstStartTime;
}

/**
 * @return the year of the very oldest logfile found, or two years before now if that year is invalid
 */
public long getFirstStartYear()
{
	String		methodName		= "getFirstStartYear";
	int			firstStartYear	= TimeUtils.getYear(getFirstStartTime());
	// Years outside this range fall back to the current year minus two.
	if ((firstStartYear <= 1995) || (firstStartYear > 2025))
	{
		// its an invalid time
		firstStartYear = TimeUtils.getYear(TimeUtils.getNow()) - 2;
	}

	return firstStartYear;
}

/**
 * @return this will return a timestamp indicating the very newest logfile found
 */
public long getLastStopTime()
{
	String methodName = "getLastStopTime";

	long lastStopTime = 0;
	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		if (config.lastStopTimeGet() > lastStopTime)
		{
			lastStopTime = config.lastStopTimeGet();
		}
	}

	return lastStopTime;
}

/**
 * @return the year of the very newest logfile found, never before the current year
 */
public long getLastStopYear()
{
	String			methodName			= "getLastStopYear";
	int				today				= ConfigParser.parseIntBounded(0, TimeUtils.getLatestTime());
	int				lastStopYear		= TimeUtils.getYear(getLastStopTime());

	// Years outside this range become today + 1; afterwards the result is never below today.
	if (((lastStopYear < 1995) || (lastStopYear > 2025)))
	{
		// its an invalid time
		lastStopYear = today + 1;
	}

	if (lastStopYear < today)
	{
		lastStopYear = today;
	}

	return lastStopYear;
}

public StringBuffer toProfiler()
{
	String				methodName	= "toProfiler";
	StringBuffer		sb			= new StringBuffer();
	sb.append("logfile configurations(").append(numberOfConfigurationsGet()).append(")").append("\n");
	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		sb.append(config.toProfiler());
	}
	return sb;
}

/**
 * This is a hook into the purging facility.
 * @param duration when clause for purging.
 * @return the data that needs to be purged
 */
public Vector<LogfileImportData> getImportDataToPurge(long duration)
{
	String			methodName		= "getImportDataToPurge";
	Vector<LogfileImportData>		all				= new Vector<LogfileImportData>();

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		Iterator<LogfileImportData> j = config.getWarFilesToPurge(duration).iterator();
		while(j.hasNext())
		{
			all.add(j.next());
		}
	}

	return all;
}

/**
 * Will create the local logfile path under the standard xml metric directory.
 * @param logfileUid path used to find the matching configuration
 * @param logfileNames is a list separated by commas
 * @return the locally constructed path, or null if no configuration matches
 */
public String createLocalPath(String logfileUid, String logfileNames)
{
	String methodName = "createLocalPath";
	String utilData = null;
	xmlLogfiles xlogfiles = getXmlLogfilesForSecondary(logfileUid);
	if (xlogfiles != null)
	{
		// Null when no configuration has exactly this path.
		utilData = utilProductPaths.createXmlCfgPath(xlogfiles.uidGet(), cfg.getListhackValue(), logfileNames);
	}

	return utilData;
}

public boolean isAnyPathLocal()
{
	String					methodName	= "isAnyPathLocal";
	boolean					isLocal		= false;

	Iterator<xmlLogfiles> i = listing.iterator();
	while (i.hasNext())
	{
		xmlLogfiles config = i.next();
		if (logging.getInstance().pmedReady())
		{
			logging.getInstance().pmed(CURRENT_CLASS_NAME, methodName, "Determine if logfile location is valid for " + config.aliasGet() + "(" + config.uidGet() + ")");
		}
		// The loop stops at the first local path.
		isLocal |= PathResolver.isLocalPath(config.pathGet());
		if (isLocal)
		{
			break;
		}
	}
	return isLocal;
}

public List<LogfileImportData> getList(List<LogfileImportData> inList, String type, String relation, String time)
{
	String	methodName	= "getList";
	// Any type other than "import" uses recorded times, and any relation other than ">" takes the
	// opposite comparison.
	boolean isImport	= (type.equals("import")) ? true: false;
	boolean isGreater	= (relation.equals(">")) ? true: false;

	List<LogfileImportData> result = new ArrayList<LogfileImportData>();
	long cutoff;

	// The 30, 60 and 90 day choices are rewritten as 1, 2 and 3 months before the cutoff is
	// computed, so "60-D" is looked up as "2-M".
	if (time.equals("30-D"))
	{
		time = "1-M";
	}
	else if (time.equals("60-D"))
	{
		time = "2-M";
	}
	else if (time.equals("90-D"))
	{
		time = "3-M";
	}

	cutoff	= TimeUtils.getCutoffTime(time);

	if (logging.getInstance().pminReady())
	{
		logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "The Delete Constraint: (" + time + ")");
	}

	Iterator<LogfileImportData> i = inList.iterator();
	while (i.hasNext())
	{
		LogfileImportData	logfileData	= i.next();
		boolean				proceed		= true;

		// Entries with any zero time for the chosen kind, recorded or imported plus import date,
		// are left out even when "all" is selected.
		if (!isImport && (logfileData.getFirstRecordedTime() == 0 || logfileData.getLastRecordedTime() == 0))
		{
			proceed = false;
		}
		else if (isImport && (logfileData.getFirstImportedTime() == 0 || logfileData.getLastImportedTime() == 0 || logfileData.getDateImported() == 0))
		{
			proceed = false;
		}

		if (proceed)
		{
			// ">" keeps entries whose last time is at or before the cutoff; any other relation
			// keeps those at or after it, so an entry exactly at the cutoff passes both.
			if (!isImport)
			{
				if (time.equals("all"))
				{
					// no constraint selected
					result.add(logfileData);
				}
				else if (isGreater && cutoff >= logfileData.getLastRecordedTime())
				{
					result.add(logfileData);
				}
				else if (!isGreater && cutoff <= logfileData.getLastRecordedTime())
				{
					result.add(logfileData);
				}
			}
			else if (isImport)
			{
				if (time.equals("all"))
				{
					result.add(logfileData);
				}
				else if (isGreater && cutoff >= logfileData.getLastImportedTime())
				{
					result.add(logfileData);
				}
				else if (!isGreater && cutoff <= logfileData.getLastImportedTime())
				{
					result.add(logfileData);
				}
			}
		}
	}

	return result;
}

public String toXmlScript(String tablevels)
{
	StringBuffer data = new StringBuffer();

	// Only a reference tag is emitted; the configurations themselves are not part of the script.
	data.append(tablevels);
	data.append("<object class=\"wc.cf.server.cfsCfgMaster\" staticfield=\"xmgr\" />");
	return data.toString();
}

public final boolean isEmpty()
{
	return listing.isEmpty();
}

public final int numberOfConfigurationsGet()
{
	return listing.size();
}

public final String storageFileGet()
{
	return storageFile;
}

}
