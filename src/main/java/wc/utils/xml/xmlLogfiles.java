/*
 * Keeps the catalogue of log files for one configured log source (a folder, a filename prefix and
 * a log type) in a TreeMap keyed by full path and guarded by a semaphore, and saves it as an XML
 * file under the source's uid. updateLogfilesInformation lists the folder and gives each matching
 * file a status. syncData then reconciles the map with records read from the metric index, and
 * putConfiguredData writes the result and pushes it to secondaries; a clustered secondary asks the
 * primary for the map instead. Import and report code select entries by status or by overlap with
 * a time range. setSyslogHandlers separately builds the syslog receivers and parsers for the
 * source.
 */
package wc.utils.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import unnamed.ServiceLocator;
import unnamed.XmlScriptUtil;
import unnamed.LogfileRemoteCommands;
import unnamed.AbstractJob;
import unnamed.SyslogEventConsumer;
import unnamed.SyslogFileWriterAction;
import unnamed.FileHandle;
import unnamed.FileOperations;
import unnamed.TimeUtils;
import unnamed.YmdDate;
import unnamed.StringUtils;
import unnamed.SystemUtils;
import unnamed.ElapsedTimer;
import unnamed.TrackingSemaphore;
import unnamed.LogfileImportData;
import unnamed.IntParser;
import unnamed.LogfileLocator;
import unnamed.LogfileXmlHandler;
import unnamed.XmlFragments;
import unnamed.UserAccountStore;
import unnamed.DeviceAddress;
import unnamed.Forwarder;
import unnamed.MetricDataViewer;
import unnamed.LogInformationParser;
import unnamed.LogConfigurationEngine;
import unnamed.PaloAltoTrafficDataParser;
import unnamed.SyslogTextParser;
import unnamed.RecordConfigurationsFactory;
import unnamed.TextParser;
import unnamed.RecordLogfileConfiguration;
import unnamed.SyslogDataSupplier;

import wc.cf.server.cfsCfgMaster;
import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;
import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.utils.array.array;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilBase64;
import wc.utils.utilProductPaths;
import wc.utils.utilProperties;

/**
 * Instances sort by compareTo on the lower-cased alias and compare equal on path, prefix and type.
 * The two LogfileLocator methods match remote log names against entries of this source's folder.
 */
public class xmlLogfiles implements java.lang.Comparable, LogfileLocator {
	//#########Class attributes:########
	private static final String CURRENT_CLASS_NAME = "xmlLogfiles";
	/**
	 * File name placed in the uid-based configuration folder by setXmlFile; the catalogue is saved
	 * to and loaded from the resulting path.
	 */
	public static final String DEFAULT_XML_LOGFILES_FILE = "logfiles.xml";

	public static final String PROPERTY_FILE = "xml";
	

	//#########Variable attributes:#########
	public String XML_FILE = null; //xml logfiles file
	/**
	 * Identifier of this source. init fills it from pathPrefixHashGet when it is absent,
	 * setXmlFile builds the catalogue folder from it, and uidSet copies it into every entry as
	 * that entry's suffix.
	 */
	public String uid = null;  // parent logtype uid
	public String alias = null;
	public String prefix = null;
	/**
	 * Glob passed to Files.newDirectoryStream in getFiles. The default * lists every entry in the
	 * folder, and isValidPrefix then narrows the result by prefix.
	 */
	public String filenameFilter = "*"; // glob used to list the files in path
	public String path = null;  //Folder
	public boolean paloaltoTrafficDisabled = false;	//flag for paloalto threat and traffic parsing
	/**
	 * When true, syslog setup adds only the receivers and skips the wait for a record consumer, so
	 * incoming lines are written to files but no parser is attached.
	 */
	public boolean directImportDisabled = false; //enable syslog but disable cyfin import logs
	public boolean syslogEnabled = false;
	public boolean syslogHourlyRotate = false;
	public boolean syslogSsl = false;
	public boolean syslogCompressed = false;
	public String syslogFilter = null;
	/**
	 * Listening port handed to every syslog receiver; syslogPortSet(String) passes this current
	 * value as the fallback to IntParser.parseOr.
	 */
	public int syslogPort = 1455;
	public Forwarder.Protocol syslogPortType = Forwarder.Protocol.UDP;

	public String typeOfProxy = null;

	/**
	 * Catalogue keyed by the full path string. Because it is a TreeMap, iteration (and therefore
	 * the order written by toXmlString) follows the sorted keys. Most reads and writes in this
	 * class take lock first.
	 */
	public Map<String, LogfileImportData> logfiles = null;
	public boolean isArray = false;
	public cfsCfgMaster cfg = null;
	/**
	 * Holds either a domain name or the word ignore; windowsDomainNameSet turns null or empty
	 * input into ignore, so that setter never leaves this empty.
	 */
	public String windowsDomainName = "ignore";	//=domain name,ignore,""=ignore
	public UserAccountStore dbEngine = null;
	public boolean liveLogs = true;
	public boolean synchronous = true;
	/**
	 * Assigned only by validateLogConfiguration. It switches syncData and getBaseMetricIndex to
	 * the VPN indices and makes isConfigEnabled consult the VPN_ENABLED switch.
	 */
	private boolean vpnConfig = false;
	/**
	 * Zone id that overrides the account's zone settings when parsers are built; null means the
	 * account zone is used. getTimezoneId passes it to ZoneId.of, which throws for an unknown id.
	 */
	private String timezone = null;
	/**
	 * Data kinds enabled for this source, such as WEB, FIREWALL or VPN. An empty set, or one
	 * containing WEB, makes isConfigEnabled return true; getEnabledDataTypes expands the set into
	 * parser type names.
	 */
	private Set<String> dataTypes = new HashSet<>();
	/**
	 * Per-field choice of source, keyed by field name. getDisabledFields turns the entries mapped
	 * to the first FieldSource constant into parser token keys.
	 */
	private Map<String, FieldSource> fields = new HashMap<>();

	// earliest log start time, updated by syncData
	public long firstStartTime = Long.MAX_VALUE;

	// latest log stop time, updated by syncData
	public long lastStopTime = 0;
	/**
	 * Guard for logfiles. Code here pairs acquireUninterruptibly with release around each access,
	 * and releaseLock lets outside code return a permit it holds.
	 */
	public TrackingSemaphore lock = null;	// guards logfiles
	/**
	 * Rebuilt from scratch by setSyslogHandlers; getSyslogHandlers hands out this same list, not a
	 * copy.
	 */
	private final ArrayList<SyslogEventConsumer> syslogHandlers = new ArrayList<>();
	/**
	 * Number of one-second polls for a record consumer before syslog setup gives up. It is read
	 * per instance from the system property wc.logfiles.syslog.init.retries and defaults to 30, so
	 * setup can block for about 30 seconds.
	 */
	private final int maxRetries =
			Integer.parseInt(System.getProperty("wc.logfiles.syslog.init.retries", "30"));

	/**
	 * Creates the lock and an empty sorted map; all other fields keep their defaults until the
	 * setters or init fill them.
	 */
	public xmlLogfiles() {
		lock = new TrackingSemaphore();
		logfiles = new TreeMap<>();
	} // constructor

	/**
	 * Sets type, folder and prefix directly. XML_FILE is left empty, so putConfiguredData logs an
	 * error instead of writing until setXmlFile provides a path.
	 */
	public xmlLogfiles(cfsCfgMaster _cfg,
					   String _typeOfProxy,
					   String _path,
					   String _prefix,
					   Integer error) {
		this();
		final String METHODNAME = "constructor";

		cfg = _cfg;
		typeOfProxy = _typeOfProxy;
		path = _path;
		prefix = _prefix;

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "New xmlLogfiles: Type (" + typeOfProxy +
					"), path (" + path +
					"), prefix (" + prefix + ")");

		XML_FILE = "";

		// Runs the configuration lookup immediately, so vpnConfig is known even if init is never
		// called on this instance.
		validateLogConfiguration();

	} // parameterized constructor

	/**
	 * General init method to be used in place of constructor
	 */
	public void init(cfsCfgMaster _cfg) {
		// Order matters here. alias and uid must be filled before setXmlFile, because the
		// catalogue path is built from uid. pathPrefixHashGet needs path and prefix set, and
		// prefix must be non-null.
		if (_cfg != null)
			cfg = _cfg;

		if (alias == null)
			alias = typeOfProxy;
		if (uid == null)
			uid = pathPrefixHashGet();

		// Without a configuration master no catalogue is loaded and XML_FILE keeps its previous
		// value.
		if (cfg != null)
			setXmlFile();

		validateLogConfiguration();

	}

	/**
	 * Used for types served by the older configuration engine. The file-writing receiver is always
	 * added first when syslog is on. The receiver's own enabled flag comes from the configuration,
	 * or is true when the lookup returned null.
	 */
	private void configureLogEngineSyslogHandler(LogfileConfiguration configuration) {
		if (isSyslogEnabled()) {
			// Create new syslog receiver
			SyslogFileWriterAction receiver = new SyslogFileWriterAction(pathGet(), alias, syslogPort,
					configuration != null ? configuration.isSyslogEnabled() : true,
					// rotate the file every hour
					syslogHourlyRotate);
			// A null syslogFilter becomes Optional.empty, which the receiver receives as "no
			// pattern".
			syslogHandlers.add(receiver.withPattern(Optional.ofNullable(syslogFilter)));
			// The extra traffic parser is added only when the type name contains the vendor string
			// tested and traffic parsing is not disabled. It is bound to the account resolved by
			// getKey and to this uid.
			if (typeOfProxy != null && typeOfProxy.contains("Palo Alto") && !paloaltoTrafficDisabled) {
				syslogHandlers.add(new PaloAltoTrafficDataParser(
						ServiceLocator.getAccountService(getKey()),
						uid)
				);
			}
			if (!directImportDisabled) {
				// Polls for the account's log record consumer. If it is present on, for example,
				// the third try, one text parser is added and the method returns. If it is absent
				// every time, maxRetries errors are logged with the try index, and no parser is
				// added.
				for (int i = 0; i < maxRetries; i++) {
					if (ServiceLocator.getLogRecordConsumer(getKey()).isPresent()) {
						ServiceLocator.getLogRecordConsumer(getKey()).ifPresent(
								statter -> {
									// The text parser is a syslog listener
									SyslogTextParser parser = new SyslogTextParser(configuration);
									// The context supplier tags each parsed line with this
									// source's uid, and the label supplier reports the file the
									// receiver is currently writing, so parsed records can be
									// traced back to their file.
									parser.setContextSupplier(() -> uid);
									parser.setLabelSupplier(receiver.getPathSupplier());
									parser.addListener(statter);
									syslogHandlers.add(parser);
								}
						);
						// if we found the parser, we're done
						return;
					}
					// otherwise log an error
					String message = String.format("ERROR: Cannot initialize direct import for \"%s\" of type \"%s\" because statter is null. (%d)",
							alias, typeOfProxy, i);
					if (logging.getInstance().perrReady())
						logging.getInstance().perr(CURRENT_CLASS_NAME, "configureLogEngineSyslogHandler", message);
					loggingEvent.system(message);
					// and wait a bit
					SystemUtils.sleepQuietly(1000L);
				}
			}
		}
	}

	/**
	 * Used for types defined by record configurations. Unlike the older path, this one also
	 * requires isConfigEnabled, so a disabled data kind gets no receiver at all.
	 */
	private void configureRecordConfigurationsSyslogHandler(RecordConfigurations configurations) {
		if (isConfigEnabled() && isSyslogEnabled()) {
			// Create new syslog receiver
			SyslogFileWriterAction receiver = new SyslogFileWriterAction(pathGet(), alias, syslogPort, true,
					// rotate the file every hour
					syslogHourlyRotate);
			// only accept lines matching the combined filter of the configurations
			receiver.setMessageFilter(RecordConfigurationsFactory.combinedLineFilter(configurations));
			syslogHandlers.add(receiver);

			if (!directImportDisabled) {
				for (int i = 0; i < maxRetries; i++) {
					// Each empty lookup logs the try index and sleeps one second. After maxRetries
					// misses the loop ends and no parser is added, leaving only the receiver.
					if (ServiceLocator.getRecordConsumers(getKey()).isEmpty()) {
						// try again next time
						String message = String.format("ERROR: Cannot initialize direct import for \"%s\" of new type \"%s\" because statter is null. (%d)",
								alias, typeOfProxy, i);
						if (logging.getInstance().perrReady())
							logging.getInstance().perr(CURRENT_CLASS_NAME, "configureRecordConfigurationsSyslogHandler", message);
						loggingEvent.system(message);
						// and wait a bit
						SystemUtils.sleepQuietly(1000L);
						continue;
					}
					// Copies the current record consumers so the parsers built below deliver into
					// them. The timezone passed is this source's override, or the account's zone
					// when none is set.
					List pendingJobs = new ArrayList<>();
					pendingJobs.addAll(ServiceLocator.getRecordConsumers(getKey()));
					// We create the list of TextParsers based on the contents of the record configurations
					Collection<TextParser> parsers = RecordConfigurationsFactory.createParsers(configurations,
							// Get the user selected timezone
							getTimezoneId(ServiceLocator.getZoneSettings(getKey()).getZoneId()),
							pendingJobs,
							getEnabledDataTypes(), getDisabledFields(),
							RecordConfigurationsFactory.failOnError);
					// With exactly one parser, that parser is the consumer itself. With several, a
					// lambda hands every matching line to each parser in turn; for example, two
					// parsers means each line is parsed twice.
					SyslogDataSupplier syslogDataSupplier = SyslogDataSupplier.newBuilder()
							.withSourceName(receiver.getPathSupplier())
							.withSourceType(() -> uid)
							// the syslog threads handle each line of incoming data. For each log entry that matched the filter,
							// either there is only one parser to handle that data, or we must pass it to every one of
							// the parsers
							.withRecordConsumer(
									parsers.size() == 1 ?
											parsers.iterator().next()
											: (context, line) -> parsers.stream()
											.forEach(textParser -> textParser.onRecord(context, line)))
							.withFilter(RecordConfigurationsFactory.combinedLineFilter(configurations))
							.build();
					syslogHandlers.add(syslogDataSupplier);
					// Stops after the first successful build, so at most one data supplier is
					// added per call.
					break;
				}
			}
		}
	}

	/**
	 * Resets and clears the old handlers first, so calling this again replaces the handlers rather
	 * than duplicating them. The kind of configuration returned for typeOfProxy decides which
	 * builder runs.
	 */
	public void setSyslogHandlers() {
		syslogHandlers.stream().forEach(SyslogEventConsumer::reset);
		syslogHandlers.clear();
		LogfileConfiguration configuration
				= LogConfigurationEngine.getInstance().getConfiguration(typeOfProxy);
		// only add syslog if the old parser is not found in the new config engine
		if (configuration instanceof RecordLogfileConfiguration) {
			configureRecordConfigurationsSyslogHandler(
					((RecordLogfileConfiguration) configuration).getConfigurations());
		} else {
			configureLogEngineSyslogHandler(configuration);
		}
	}

	public Collection<SyslogEventConsumer> getSyslogHandlers() {
		return syslogHandlers;
	}

	/**
	 * Looks the type up with the extra true flag that isNewParser also uses. vpnConfig changes
	 * only when the result is a RecordLogfileConfiguration; it becomes true if any contained
	 * configuration's type starts with VPN, and otherwise keeps its earlier value.
	 */
	private void validateLogConfiguration() {
		LogfileConfiguration configuration =
				LogConfigurationEngine.getInstance().getConfiguration(typeOfProxy, true);
		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, "init",
					"XML Logfiles: Type (" + typeOfProxy +
							"), found config(" + (configuration != null) + ")");
		if (configuration instanceof RecordLogfileConfiguration) {
			vpnConfig = ((RecordLogfileConfiguration) configuration)
					.getConfigurations()
					.configsGet().stream().anyMatch(config -> config.typeGet().startsWith("VPN"));
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, "init",
						"XML Logfiles: Type (" + typeOfProxy +
								"), is VPN?(" + vpnConfig + ")");
		}
	}

	/**
	 * Builds the catalogue path from uid, makes sure its directory exists, then loads it. On a
	 * clustered secondary the load becomes a request to the primary.
	 */
	public void setXmlFile() {
		XML_FILE = utilProductPaths.createXmlCfgPath(uid,
				"Standard Wavecrest URL List",
				DEFAULT_XML_LOGFILES_FILE);
		FileOperations.ensureDirectory(FileOperations.toPath(XML_FILE));
		parseXmlLogfilesFile(new File(XML_FILE));
	}

	/**
	 * The hash input is path followed by the lower-cased prefix, so prefixes differing only in
	 * case give the same uid. The result passes through IntParser.orDefault with ERROR as the
	 * default argument. prefix must be non-null.
	 */
	public String pathPrefixHashGet() {
		String HashPathPrefix = IntParser.orDefault("ERROR",StringUtils.hashString(path + prefix.toLowerCase()));
		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, "pathPrefixHashGet", "Path(" +
					path + "), Prefix (" +
					prefix + ") -> (" +
					HashPathPrefix + ")");

		return HashPathPrefix;
	}

	private void backupLogfileDataObject(LogfileImportData elfd) {
		final String METHODNAME = "backupLogfileDataObject";
	}

	/**
	 * Tries the key exactly as given, then with every backslash turned into a forward slash. For
	 * example, C:\logs\a.log is retried as C:/logs/a.log. A null argument or a miss returns null
	 * and logs an error.
	 */
	public LogfileImportData getUtilLogfileData(String fullPath) {
		//objects added in updateLogfilesInformation
		// for new files
		// or from parseXmlLogfilesFile for old,
		// parsed files

		final String METHODNAME = "getUtilLogfileData";

		LogfileImportData elfd = null;
		if (fullPath != null) {
			lock.acquireUninterruptibly();
			elfd = logfiles.get(fullPath);

			if (elfd == null)
				elfd = logfiles.get(fullPath.replaceAll("\\\\", "/"));
				
			lock.release();
		}
		if (elfd == null)
		{
			if(logging.getInstance().perrReady())
			logging.getInstance().perr(CURRENT_CLASS_NAME, "getUtilLogfileData", "No ULD for this file (" + fullPath + ").");
		}
			
		return elfd;
	}

	/**
	 * A linear scan using LogfileImportData.equals over the map's values. The debug message calls
	 * ulf.getFullPath, so ulf must be non-null.
	 */
	public boolean containsUtilLogfileData(LogfileImportData ulf) {
		final String METHODNAME = "containsUtilLogfileData";

		lock.acquireUninterruptibly();
		boolean ret = logfiles.values().contains(ulf);
		lock.release();

		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, "containsUtilLogfileData", "File (" +
					ulf.getFullPath() + ") belongs to (" +
					typeOfProxyGet() + "," +
					path + ")?->" + ret);

		return ret;
	}

	//List by filename
	public List<LogfileImportData> getSortedUtilLogfileDataIterator() {
		final String METHODNAME = "getSortedUtilLogfileDataIterator";

		List<LogfileImportData> ld = new ArrayList<LogfileImportData>();

		lock.acquireUninterruptibly();
		ld.addAll(logfiles.values());
		lock.release();

		// LogfileImportData is Comparable
		Collections.sort(ld);

		return ld;
	}

	/**
	 * Selects entries that are invalid or tampered; these are the same states that anyInvalidLogs
	 * tests.
	 */
	public List<LogfileImportData> getSortedInvalidLogsIterator() {
		final String METHODNAME = "getSortedInvalidLogsIterator";

		List<LogfileImportData> ld = new ArrayList<LogfileImportData>();
		lock.acquireUninterruptibly();
		for (LogfileImportData logfileEntry : logfiles.values()) {
			if (logfileEntry.isInvalid() ||
					logfileEntry.isTampered()) {
				ld.add(logfileEntry);
			}
		}
		lock.release();

		// LogfileImportData is Comparable
		Collections.sort(ld);

		return ld;
	}

	/**
	 * Selects entries flagged as old format, copied under the lock and sorted by
	 * LogfileImportData's ordering.
	 */
	public List<LogfileImportData> getSortedOldFormatLogsIterator() {
		final String METHODNAME = "getSortedOldFormatLogsIterator";

		List<LogfileImportData> ld = new ArrayList<LogfileImportData>();
		lock.acquireUninterruptibly();
		for (LogfileImportData logfileEntry : logfiles.values()) {
			if (logfileEntry.isOldFormat()) {
				ld.add(logfileEntry);
			}
		}
		lock.release();

		Collections.sort(ld);

		return ld;
	}

	/**
	 * Returns true at once when syslog is enabled, even with an empty map. Otherwise it needs at
	 * least one entry that is neither invalid nor tampered.
	 */
	public boolean anyValidLogs() {
		final String METHODNAME = "anyValidLogs";

		boolean val = false;
		if (isSyslogEnabled()) return true;
		lock.acquireUninterruptibly();
		for (LogfileImportData uld : logfiles.values()) {
			if (!uld.isInvalid() &&
					!uld.isTampered()) {
				val = true;
				break;
			}
		}
		lock.release();
		return val;
	}

	/**
	 * The complement of the file test in anyValidLogs: true as soon as one entry is invalid or
	 * tampered. An empty map gives false.
	 */
	public boolean anyInvalidLogs() {
		final String METHODNAME = "anyInvalidLogs";

		boolean invalids = false;

		lock.acquireUninterruptibly();
		for (LogfileImportData uld : logfiles.values()) {
			if (uld.isInvalid() ||
					uld.isTampered()) {
				invalids = true;
				break;
			}
		}
		lock.release();
		return invalids;
	}

	/**
	 * Stops at the first entry that reports import data; an empty map gives false.
	 */
	public boolean anyImportData() {
		final String METHODNAME = "anyImportData";

		boolean imported = false;

		lock.acquireUninterruptibly();
		for (LogfileImportData uld : logfiles.values()) {
			if (uld.hasImportData()) {
				imported = true;
				break;
			}
		}
		lock.release();

		return imported;
	}

	/**
	 * A null date returns false without taking the lock.
	 */
	public boolean anyImportDataFor(YmdDate dt) {
		final String METHODNAME = "anyImportDataFor";

		boolean imported = false;
		if (dt != null) {
			lock.acquireUninterruptibly();
			for (LogfileImportData uld : logfiles.values()) {
				if (uld.hasImportDataFor(dt)) {
					imported = true;
					break;
				}
			}
			lock.release();
		}

		return imported;
	}

	public boolean anyLogs() {
		lock.acquireUninterruptibly();
		int logs = logfiles.size();
		lock.release();
		return logs > 0;
	}

	/**
	 * Lists the folder on disk rather than the map. An IOException, for example when the folder is
	 * missing, is logged and reported as false.
	 */
	public boolean anyFiles() {
		final String METHODNAME = "anyFiles";

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "Checking path(" + path + ")");

		try {
			List<Path> filelist = getFiles();

			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "filelist=" + filelist.toString());

			return (!filelist.isEmpty());
		} catch (IOException e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, e.toString());
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHODNAME, e);
			return false;
		}
	}

	public int numberOfLogs() {
		lock.acquireUninterruptibly();
		int number = logfiles.size();
		lock.release();
		return number;
	}

	/**
	 * The prefix match ignores case. For the ISALOG prefix the name must also contain _WEB_
	 * (case-sensitive) and end in .iis or .w3c: ISALOG_WEB_1.w3c passes, ISALOG_FW_1.w3c does not.
	 * For the proxy prefix, names ending in .lck are rejected. A null filename or prefix throws.
	 */
	public boolean isValidPrefix(String filename) {
		final String METHODNAME = "isValidPrefix";

		boolean isValid = filename.toLowerCase().startsWith(prefix.toLowerCase());

		if (logging.getInstance().pmedReady())
			logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME, "File (" + filename + ") with prefix (" + prefix + ")");

		if (prefix.equalsIgnoreCase("ISALOG")) {
			// only keep web logs in iis or w3c format
			isValid &= (filename.indexOf("_WEB_") != -1) & (filename.endsWith(".iis") || filename.endsWith(".w3c"));
		} else if (prefix.equalsIgnoreCase("proxy")) {
			isValid &=  !filename.endsWith(".lck");
		}
		return isValid;
	}

	/**
	 * Lists only the top level of path, filtered by filenameFilter; subdirectories are skipped,
	 * not entered. Paths.get throws when path is null.
	 */
	private final List<Path> getFiles() throws IOException {
		List<Path> targetFiles = new ArrayList<>();
		// Traverse the path

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(path), filenameFilter)) {
			for (Path p : stream) {
				if (!Files.isDirectory(p))
					targetFiles.add(p);
			}
		}

		return targetFiles;
	}

	// populate the structure
	public void updateLogfilesInformation() {
		updateLogfilesInformation(null);
	}

	/**
	 * Exits early when the configuration is disabled or this node is a clustered secondary.
	 * Otherwise it classifies each folder file, reconciles with the metric index in syncData and
	 * saves through putConfiguredData. Any Throwable is logged and the method returns normally.
	 */
	public void updateLogfilesInformation(AbstractJob job) {
		final String METHODNAME = "updateLogfilesInformation";

		if (!isConfigEnabled()) {
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "Configuration is disabled!");
			return;
		}

		//Cyfin secondaries do not parse log files.
		if (cfsCfgMaster.g.isClustered() && ((array.getInstance().isSecondary()))) {
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "No need to look up new logfiles, because running Cyfin as a secondary.");
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "Tell primary to give me logfiles data.");
			parseXmlLogfilesFile(new File(XML_FILE));

			return;
		}

		if (XML_FILE != null) {
			try {
				// Resets the span so syncData recomputes it from the entries.
				firstStartTime = Long.MAX_VALUE;
				lastStopTime = 0;

				if (logging.getInstance().pmedReady())
					logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME, "Path (" + path + ") and prefix(" + prefix + ")");

				if (job != null) job.setPercent(5);
				// fileList contains <absolutepath><prefix><filename>
				List<Path> fileList = getFiles();
				if (job != null) job.setPercent(15);
				StringBuffer logBufent = new StringBuffer();
				logBufent.append(path);
				if (!StringUtils.endsWithSlash(path))
					logBufent.append(utilProductPaths.getFileSeparator());
				
				if (logging.getInstance().pmedReady())
					logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME, "File List Length -> " + fileList.size());

				//first check for changed sizes
				int step = 1;
				for (Path fileAndPath : fileList) {
					String filenamepath = fileAndPath.toString();
					if (job != null) {
					    if (job.isCancelled()) {
							if (logging.getInstance().pminReady())
								logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "Job cancelled, exit 1");
							break;
						}
						// updating status between 15 and 55
						job.setPercent(15 + (int) ((step++ * (double) 40) / fileList.size()));
					}

					logBufent.setLength(0);

					// Looks the file up first by full path, then by the alternate key that a
					// temporary entry derives from the same path and prefix. The lock is released
					// between the two lookups.
					if (isValidPrefix(fileAndPath.getFileName().toString())) {
						lock.acquireUninterruptibly();
						LogfileImportData uld = logfiles.get(filenamepath);
						lock.release();
						if (uld == null) {
							LogfileImportData tmpUld = new LogfileImportData(filenamepath, prefix);
							lock.acquireUninterruptibly();
							uld = logfiles.get(tmpUld.getAlternateKey());
							lock.release();
						}

						if (uld != null) {
							long fs = -1;
							// When liveLogs is false the size is never read, so the size branch
							// below never fires and only the stored status decides the outcome.
							if (liveLogs)
								fs = FileOperations.fileSize(filenamepath);
							// The branches are checked in order, and the first match wins. A size
							// change always marks the entry updated, even if it was tampered or
							// invalid. Both recorded times at zero mark it new; otherwise it is
							// old.
							if (liveLogs && uld.getBytes() != fs) {
								//reparse whenever size changes
								logBufent.append("filesize!=recorded(");
								logBufent.append(uld.getBytes());
								logBufent.append("),current(");
								logBufent.append(fs);
								logBufent.append(")");

								//invalidate old parse
								uld.setStatusUpdated();
							} else if (uld.isTampered()) {
								//if the file was already marked bad due to tampering, then keep it that way
								logBufent.append("no change recorded size, file already tampered");
								uld.setStatusTampered();
							} else if (uld.isInvalid()) {
								//if the file was already marked, then keep it that way
								logBufent.append("no change recorded size, file already bad");
								uld.setStatusInvalid();
							} else if (uld.getFirstRecordedTime() == 0 && uld.getLastRecordedTime() == 0) {
								//If timeframe idenfiers not looked up, we need to do so.
								logBufent.append("timeframes not looked up-");
								logBufent.append("status new");
								uld.setStatusNew();
							} else {
								//size has not changed
								logBufent.append("no change to file");
								uld.setStatusOld();
							}
						} else {
							//add new log entry
							LogfileImportData newUld = new LogfileImportData(filenamepath, prefix);
						    	newUld.setSuffix(uid);

								newUld.setStatusNew();
								lock.acquireUninterruptibly();
								logfiles.put(filenamepath, newUld);
								lock.release();
								logBufent.append("file is new and valid since last check");
						}
					} else {
						logBufent.append("file invalid prefix(").append(prefix).append(")");
					}
					if (logging.getInstance().pmedReady())
						logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME, "File(" + filenamepath + ")" + logBufent.toString());
				}
				// Passes the folder listing as strings, because syncData checks each entry's full
				// path against this list with contains.
				syncData(job, fileList.stream().map(path -> path.toString()).collect(Collectors.toList()));
				if (job != null && !job.isCancelled())
					job.setPercent(95);
				// Saves only after syncData, so the file reflects the reconciled statuses and
				// times.
				putConfiguredData();
				if (job != null && !job.isCancelled())
					job.setPercent(100);
			} catch (Throwable e) {
				if (logging.getInstance().perrReady())
					logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, e.toString());
				if (logging.getInstance().perrReady())
					logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHODNAME, e);
			}
		}
	}

	/**
	 * With log split on and an underscore in the alias, returns the second underscore-separated
	 * part: alias cloudconfig_ABC_x gives ABC. Otherwise returns uid.
	 */
	public String getMetricIndexFilter() {
		if (cfsCfgMaster.g.isLogSplit() && alias.contains("_")) {
			return alias.split("_")[1];
		}
		return uid;
	}

	/**
	 * Works in four stages: compare metric-index records with entries, add entries for records
	 * with no local file, clear import times of entries the index no longer knows, then mark or
	 * drop entries whose files left the folder. An exception in the first two stages is logged and
	 * the last two still run.
	 */
	public void syncData(AbstractJob job, List<String> fileList) {
		final String METHODNAME = "syncData";

            // Starts 5 points above the caller's progress. After a full folder loop that is 60,
            // the first stage adds up to 20, and later stages reset the value to 75, 80, 85 and
            // 90.
            AtomicInteger percent = new AtomicInteger((job != null) ? job.getPercent() + 5 : 0);
            AtomicInteger completed = new AtomicInteger(0);
            MetricDataViewer metricIndexQuery = new MetricDataViewer(getBaseMetricIndex(), getMetricIndexFilter());
            if (isVpnConfig()) {
                metricIndexQuery.useVpn();
            } else if (isO365()) {
                metricIndexQuery.useO365();
            }

            try {
                Collection<LogInformationParser.LogInfo> metricIndexRecords = metricIndexQuery.call();
                if (job != null) {
                    job.setPercent(percent.get());
                }
                int total = metricIndexRecords.size();
                metricIndexRecords.stream()
                        .filter(r -> (job == null) || (!job.isCancelled()))
                        .filter(r -> {
                                if (job != null) {
                                    job.setPercent((percent.get() + (int) (20 * (double) (completed.incrementAndGet()) / total)));
                                }
                        // Matches a record by its log name, then by this folder joined with the
                        // file-name part of that name. Records with no match pass the filter and
                        // become new entries in the forEach below.
                        LogfileImportData ulf = logfiles.get(r.getLogName());
                        if (ulf == null) {
                            ulf = logfiles.get(Paths.get(path, Paths.get(r.getLogName()).getFileName().toString()).toString());
                            if (ulf == null) {
                                // not found anything
                                return true;
                            }
                        }

                        // got something
                        LocalDateTime ulfStartTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(ulf.getFirstImportedTime()), ZoneId.systemDefault());
                        LocalDateTime ulfStopTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(ulf.getLastImportedTime()), ZoneId.systemDefault());

                        // compare the start and the end time
                        if (!r.getStartTime().equals(ulfStartTime) || !r.getStopTime().equals(ulfStopTime)) {
                            ulf.setDataRecords(r.getNumberOfRecords());
                            // Keeps the list date. The import date becomes now when the entry had
                            // no last imported time, and otherwise keeps its existing import date.
                            ulf.setTimes(ulf.getListBornOnDate(),
                                    r.getStartTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                                    r.getStopTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                                    (ulf.getLastImportedTime() == 0) ? Instant.now().toEpochMilli() : ulf.getDateImported());
                            if (logging.getInstance().pminReady()) {
                                logging.getInstance().pmin(
                                        CURRENT_CLASS_NAME, METHODNAME,
                                        String.format("Updated %s import start(%s) and stop (%s). Previous start (%s) and stop (%s)",
                                                ulf.getName(),
                                                DateTimeFormatter.ISO_DATE_TIME.format(r.getStartTime()),
                                                DateTimeFormatter.ISO_DATE_TIME.format(r.getStopTime()),
                                                DateTimeFormatter.ISO_DATE_TIME.format(ulfStartTime),
                                                DateTimeFormatter.ISO_DATE_TIME.format(ulfStopTime)
                                        ));
                            }
                        } else if (logging.getInstance().pmedReady()){
                            // everything match
                            logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME,
                                    String.format("%s is correctly import with start(%s) and stop (%s)",
                                            ulf.getName(),
                                            DateTimeFormatter.ISO_DATE_TIME.format(ulfStartTime),
                                            DateTimeFormatter.ISO_DATE_TIME.format(ulfStopTime)
                                    ));
                        }

                                return false;

                        })
                        .forEach(r -> {
                                    if (logging.getInstance().pminReady()) {
                                        logging.getInstance().pmin(
                                                CURRENT_CLASS_NAME, METHODNAME,
                                                String.format("Adding removed local log %s", r.toString())
                                        );
                                    }
                                    LogfileImportData logfileData = new LogfileImportData();
                                    logfileData.setName(Paths.get(r.getLogName()).getFileName().toString());
                            logfileData.setPath(path);
                            logfileData.setSuffix(uid);
                            if (null == logfileData.getPrefix() || "".equals(logfileData.getPrefix())) {
                                logfileData.setPrefix(prefix);
                            }
                                    logfileData.setDataRecords(r.getNumberOfRecords());
                            logfileData.setStatusRemoved();
                            long firstTime = r.getStartTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                            long lastTime = r.getStopTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                            logfileData.setRecordedTimes(firstTime, lastTime);
                            logfileData.setTimes(
                                    Instant.now().toEpochMilli(),
                                    firstTime,
                                    lastTime,
                                    Instant.now().toEpochMilli()
                                    );
                                    lock.acquireUninterruptibly();
                            try {
                                logfiles.put(logfileData.getFullPath(), logfileData);
                            } finally {
                                lock.release();
                            }
                        });
                if (job != null) {
                    job.setPercent(75);
                    percent.set(75);
                }
                // build the set containing path
                Set<String> pathsInMetricIndex = metricIndexRecords.stream().map(r -> Paths.get(r.getLogName()).getFileName().toString()).collect(Collectors.toSet());
                //update local logfileData information using ULF
                completed.set(0);
                int logfilesTotal = logfiles.size();
                lock.acquireUninterruptibly();
                try {
                    // Entries whose name the index does not list, but which still have an imported
                    // start, lose their import times, so they no longer look imported.
                    logfiles.values().stream().filter(r -> (job == null) || (!job.isCancelled())).filter(r -> {
                                if (job != null) {
                                    job.setPercent((percent.get() + (int) (5 * (double) (completed.incrementAndGet()) / logfilesTotal)));
                                }
                                // if the file name is not in the remote set and it has an import start time, clear its import
                               return !pathsInMetricIndex.contains(r.getName()) && r.getFirstImportedTime() > 0;
                            }
                    ).forEach(r -> r.clearImportTimes());
                } finally {
                    lock.release();
                }

                if (job != null) {
                    job.setPercent(80);
                    percent.set(80);
                }
            } catch (Exception e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, e.toString());
                    logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHODNAME, e);
                }
            }

        //create and empty set
        Set<String> filenamesToRemove = new HashSet<>();
        //update local logfileData information using ULF
        completed.set(0);
        int logfilesCount = logfiles.size();
        // Starting values are one second before now and now, so firstStartTime never ends later
        // than that and lastStopTime never earlier than now, even for an empty map.
        AtomicLong firstLogTime = new AtomicLong(Instant.now().minusSeconds(1L).toEpochMilli());
        AtomicLong lastLogTime = new AtomicLong(Instant.now().toEpochMilli());
        lock.acquireUninterruptibly();
        try {
            logfiles.values().stream().filter(r -> (job == null) || (!job.isCancelled())).forEach(r -> {
                        if (job != null) {
                            job.setPercent((percent.get() + (int) (5 * (double) (completed.incrementAndGet() ) / logfilesCount)));
                        }
                        // if it is no longer in the fileList and not retained, remove it when it has no import data
                        if (!fileList.contains(r.getFullPath()) && !r.isBackedUp()) {
                            if ( !r.hasImportData() ) {
                                filenamesToRemove.add(r.getFullPath());
                                return;
                            }
                            if ( r.isImportOnly() ) {
                                r.setRecordedTimes(r.getFirstImportedTime(), r.getLastImportedTime());
                            }
                            r.setStatusRemoved();
                        }
                        if (r.getFirstRecordedTime() > 0L) {
                            firstLogTime.set(Math.min(r.getFirstRecordedTime(), firstLogTime.get()));
                        }
                        lastLogTime.set(Math.max(r.getLastRecordedTime(), lastLogTime.get()));
                    }
            );
        } finally {
            lock.release();
        }
            
        firstStartTime = firstLogTime.get();
        lastStopTime = lastLogTime.get();
        if (job != null) {
                job.setPercent(85);
            percent.set(85);
        }
        completed.set(0);
        lock.acquireUninterruptibly();
        try {
            // Keys are collected first and removed in this separate pass, because the previous
            // pass was still iterating the map's values.
            filenamesToRemove.stream().filter(r -> (job == null) || (!job.isCancelled())).forEach(r -> {
                        if (job != null) {
                            job.setPercent((percent.get() + (int) (5 * (double) (completed.incrementAndGet() ) / filenamesToRemove.size())));
                        }
                        //remove from list
                        LogfileImportData removed = logfiles.remove(r);
                        // removed from list
                        if (removed != null) {
                            if (logging.getInstance().pmedReady()) {
                                logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME, "File(" + r + ")removed from object");
                            }
					} else {
                            // can't find it anymore ?
                            if (logging.getInstance().perrReady()) {
                                logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, "ERROR: FAILED TO REMOVE -> File (" + r + ").");
                            }
					}
				}
            );
        } finally {
            lock.release();
        }
        if (job != null) job.setPercent(90);
    } // end syncData()

	public List<LogfileImportData> getLogsToReadIterator() {
		return getLogsToReadIterator(null);
	}

	/**
	 * Refreshes the catalogue first, then returns the new and updated entries. The progress value
	 * restarts from this loop's own count, step*100/size.
	 */
	public List<LogfileImportData> getLogsToReadIterator(AbstractJob job) {
		final String METHODNAME = "getLogsToReadIterator";

		List<LogfileImportData> uldic = new ArrayList<>();

		updateLogfilesInformation(job);

		int step = 1;

		lock.acquireUninterruptibly();
		for (LogfileImportData uld : logfiles.values()) {
			if (job != null) {
				if (job.isCancelled()) {
					if (logging.getInstance().pminReady())
						logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "Job cancelled, exit 6");
					job.setPercent(100);
					break;
				}
				job.setPercent((int) ((step++ * (double) 100) / logfiles.size()));
			}

			if (uld.isNew() ||
					uld.isUpdated()) {
				uldic.add(uld);
			}
		}
		lock.release();

		return uldic;
	}

	/**
	 * Inclusive overlap on recorded times: an entry spanning 100 to 200 matches a request for 200
	 * to 300, but not one for 201 to 300. Invalid entries are always skipped, and removed ones are
	 * also skipped when toReport is true.
	 */
	public List<LogfileImportData> getLogsForTimeframe(long startTimeMillisLong, long endTimeMillisLong, boolean toReport) {
		final String METHODNAME = "getLogsForTimeframe";
		List<LogfileImportData> uldic = new ArrayList<>();

		lock.acquireUninterruptibly();
		try {
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "Requested Timeframe(" +
						TimeUtils.formatTimestamp(startTimeMillisLong) + "===" +
						TimeUtils.formatTimestamp(endTimeMillisLong) + ")");
			for (LogfileImportData uld : logfiles.values()) {
				if (!uld.isInvalid()) {
					long ultStartTimeDataLong = uld.getFirstRecordedTime();
					long ultStopTimeDataLong = uld.getLastRecordedTime();

					if (logging.getInstance().pmedReady())
						logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME, "Logfile(" +
								uld.getFullPath() + "),requestedStartTime(" +
								TimeUtils.formatTimestamp(ultStartTimeDataLong) + "),requestedStopTime(" +
								TimeUtils.formatTimestamp(ultStopTimeDataLong) + ")");

					if (ultStartTimeDataLong <= endTimeMillisLong &&
							ultStopTimeDataLong >= startTimeMillisLong) {
						if (toReport) {
							if (uld.isRemoved()) {
								if (logging.getInstance().pdebugReady())
									logging.getInstance().pdebug(CURRENT_CLASS_NAME, METHODNAME, "Warning: Cannot add (" + uld.getFullPath() + ") because its been removed.");
								continue;
							}
						}

						if (logging.getInstance().pmedReady())
							logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME, "Logfile(" + uld.getFullPath() + ") added.");

						uldic.add(uld);
					}
				}
			} //end for
		} catch (java.lang.NullPointerException e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, e.toString());
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHODNAME, e);
		} catch (Exception e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, e.toString());
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHODNAME, e);
		}

		lock.release();

		if (toReport) {
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "OK:" + uldic.size() + " logfiles for report or to parse (" + uldic.toString() + ")");
		} else {
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "OK:" + uldic.size() + " war files for report (" + uldic.toString() + ")");
		}
		return uldic;
	}

	/**
	 * Same inclusive overlap test as getLogsForTimeframe, but on imported times and without
	 * skipping invalid entries.
	 */
	public List<LogfileImportData> getXmlForTimeframe(long startTimeMillisLong, long stopTimeMillisLong) {
		final String METHODNAME = "getXmlForTimeframe";

		List<LogfileImportData> uldic = new ArrayList<>();

		lock.acquireUninterruptibly();
		try {
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "Requested Timeframe(" +
						TimeUtils.formatTimestamp(startTimeMillisLong) + "===" +
						TimeUtils.formatTimestamp(stopTimeMillisLong) + ")");
			for (LogfileImportData uld : logfiles.values()) {
				long startTimeDataMillisLong = uld.getFirstImportedTime();
				long stopTimeDataMillisLong = uld.getLastImportedTime();

				if (logging.getInstance().pmedReady())
					logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME, "Logfile(" +
							uld.getFullPath() + "),startTime(" +
							TimeUtils.formatTimestamp(startTimeDataMillisLong) + "),stopTime(" +
							TimeUtils.formatTimestamp(stopTimeDataMillisLong) + ")");

				if (startTimeDataMillisLong <= stopTimeMillisLong &&
						stopTimeDataMillisLong >= startTimeMillisLong) {
					if (logging.getInstance().pmedReady())
						logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME, "Logfile(" + uld.getFullPath() + ") added.");
					uldic.add(uld);
				}
			} //end for
		} catch (java.lang.NullPointerException e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, e.toString());
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHODNAME, e);
		} catch (Exception e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, e.toString());
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHODNAME, e);
		}
		lock.release();
		return uldic;
	}

	/**
	 * Starts from the report selection (no invalid, no removed) and keeps the entries whose
	 * importing start or stop is non-zero.
	 */
	public List<LogfileImportData> getLogsToImport(long startTimeMillisLong, long stopTimeMillisLong) {
		final String METHODNAME = "getLogsToImport";

		List<LogfileImportData> uldic = new ArrayList<LogfileImportData>();

		List<LogfileImportData> ld = getLogsForTimeframe(startTimeMillisLong, stopTimeMillisLong, true);

		for (LogfileImportData uld : ld) {
			//not import data, was logs timeframe determined
			if (uld.getImportingStartTime() != 0 ||
					uld.getImportingStopTime() != 0) {
				uldic.add(uld);
			}
		}
		return uldic;
	}

	/**
	 * The whole-map version: any entry with a non-zero importing start or stop, whatever its
	 * status or recorded span.
	 */
	public List<LogfileImportData> getLogsToImport() {
		final String METHODNAME = "getLogsToImport";

		List<LogfileImportData> uldic = new ArrayList<LogfileImportData>();
		lock.acquireUninterruptibly();
		for (LogfileImportData uld : logfiles.values()) {
			if (uld.getImportingStartTime() != 0 ||
					uld.getImportingStopTime() != 0) {
				uldic.add(uld);
			}
		}
		lock.release();

		return uldic;
	}

	/**
	 * Say the entry is imported with recorded span 100 to 200. Then 100 to 250 extends the span;
	 * 50 to 150 overlaps with an earlier start and marks the entry tampered; 120 to 180 overlaps
	 * and changes nothing; 300 to 400 replaces the span. A never-imported entry always takes the
	 * new span. Any non-null entry returns true.
	 */
	public boolean setRecordedTimes(LogfileImportData uld,
									long startTimeLong,
									long stopTimeLong) {
		final String METHODNAME = "setRecordedTimes";

		boolean found = false;

		if (uld != null) {
			long ultStartTimeDataLong = uld.getFirstRecordedTime();
			long ultStopTimeDataLong = uld.getLastRecordedTime();
			long startTimeDataLong = uld.getFirstImportedTime();
			long stopTimeDataLong = uld.getLastImportedTime();

			//already imported
			if ((startTimeDataLong > 0 ||
					stopTimeDataLong > 0)) {
				if (ultStartTimeDataLong == startTimeLong &&
						stopTimeLong >= ultStopTimeDataLong) {
					uld.setRecordedTimes(startTimeLong, stopTimeLong);
				} else if (startTimeLong < ultStopTimeDataLong &&
						stopTimeLong > ultStartTimeDataLong) {
					//overlapping requests, but with new range

					if (startTimeLong < ultStartTimeDataLong) {
						//report file more than imported
						//set to re-import
						uld.setStatusTampered();
					}
				} else {
					//no overlap, new time range
					uld.setRecordedTimes(startTimeLong, stopTimeLong);
				}
			} else {
				uld.setRecordedTimes(startTimeLong, stopTimeLong);
			}

			found = true;
		}

		return found;
	}

	/**
	 * Returns -1 when the other object is not of this class or either alias is null; otherwise it
	 * compares the lower-cased aliases.
	 */
	@Override
	public int compareTo(Object other) {
		int i = -1;
		if (other instanceof xmlLogfiles) {
			if (alias != null && ((xmlLogfiles) other).aliasGet() != null) {
				i = alias.toLowerCase().compareTo(((xmlLogfiles) other).aliasGet().toLowerCase());
			}
		}
		return i;
	}

	/**
	 * Emits the source's settings as set and add elements whose attribute names match this class's
	 * xxxSet and xxxAdd members. Syslog settings are written only when syslog is enabled, and the
	 * timezone only when it is set.
	 */
	public String toXml() {
		final String M = "toXml";
		StringBuffer b = new StringBuffer();
		b.append("\t<new class=\"").append(getClass().getName()).append("\">").append("\n");
		b.append("\t\t<set typeOfProxy=\"").append(StringUtils.encodeHtmlAmpersand(typeOfProxy)).append("\" />").append("\n");
		b.append("\t\t<set path=\"").append(StringUtils.encodeHtmlAmpersand(path)).append("\" />").append("\n");
		b.append("\t\t<set filenameFilter=\"").append(StringUtils.encodeHtmlAmpersand(filenameFilter)).append("\" />").append("\n");
		b.append("\t\t<set prefix=\"").append(StringUtils.encodeHtmlAmpersand(prefix)).append("\" />").append("\n");

		dataTypes.forEach(type -> {
			b.append("\t\t<add dataType=\"").append(type).append("\" />").append("\n");
		});

		fields.entrySet().stream().forEachOrdered(entry -> {
			b.append("\t\t<add fields=\"").append(entry.getKey()).append("=").append(entry.getValue()).append("\" />").append("\n");
		});

		b.append("\t\t<set alias=\"").append(StringUtils.encodeHtmlAmpersand(alias)).append("\" />").append("\n");
		b.append("\t\t<set isArray=\"").append(isArray).append("\" />").append("\n");

		b.append("\t\t<set uid=\"").append(StringUtils.encodeHtmlAmpersand(uid)).append("\" />").append("\n");
		b.append("\t\t<set windowsDomainName=\"").append(windowsDomainName).append("\" />").append("\n");
		b.append("\t\t<set liveLogs=\"").append(liveLogs).append("\" />").append("\n");

		if (timezone != null) {
			b.append("\t\t<set timezone=\"").append(timezone).append("\" />").append("\n");
		}

		if (syslogEnabled) {
			b.append("\t\t<set syslogEnabled=\"").append(syslogEnabled).append("\" />").append("\n");
			if (syslogFilter != null) {
				// Base64-URL encoding keeps arbitrary filter text valid inside the attribute;
				// encodedSyslogFilterSet decodes it back.
				b.append("\t\t<set encodedSyslogFilter=\"").append(utilBase64.base64EncodeUrl(syslogFilter)).append("\" />").append("\n");
			}
			b.append("\t\t<set syslogHourlyRotate=\"").append(syslogHourlyRotate).append("\" />").append("\n");
			b.append("\t\t<set syslogSsl=\"").append(syslogSsl).append("\" />").append("\n");
			b.append("\t\t<set syslogCompressed=\"").append(syslogCompressed).append("\" />").append("\n");
			b.append("\t\t<set syslogPortType=\"").append(syslogPortType.name()).append("\" />").append("\n");
			b.append("\t\t<set syslogPort=\"").append(syslogPort).append("\" />").append("\n");
			b.append("\t\t<set directImportDisabled=\"").append(directImportDisabled).append("\" />").append("\n");
		}

		if (paloaltoTrafficDisabled) {
			b.append("\t\t<set paloaltoTrafficDisabled=\"").append(paloaltoTrafficDisabled).append("\" />").append("\n");
		}

		b.append("\t</new>").append("\n");

		return b.toString();
	} // end toXml()

	/**
	 * Serialises every entry with its size, status, format and its recorded, imported and
	 * import-date times, each as a number plus a formatted date. The header and footer are
	 * appended even when an exception cuts the body short.
	 */
	public String toXmlString() {
		final String M = "toXmlString()";
		StringBuffer b = new StringBuffer();

		b.append(XmlFragments.header());
		try {
			b.append(XmlFragments.pathOpen(path, prefix));
			lock.acquireUninterruptibly();
			try {
			for (LogfileImportData uld : logfiles.values()) {
				b.append(XmlFragments.logfileOpen(
						uld.getName(),
						uld.getPath(),
						uld.getBytes(),
						uld.getUncompressedBytes(),
						uld.getStatusName(),
						uld.getFormat(),
						uld.isCompressed(),
						uld.getListBornOnDate(),
						TimeUtils.formatDateTime(uld.getListBornOnDate()))
				);
				b.append(XmlFragments.timeRange(uld.getFirstRecordedTime(), TimeUtils.formatDateTime(uld.getFirstRecordedTime()),
						uld.getLastRecordedTime(), TimeUtils.formatDateTime(uld.getLastRecordedTime())));
				b.append(XmlFragments.importOpen());
				b.append(XmlFragments.importTimeRange(uld.getFirstImportedTime(), TimeUtils.formatDateTime(uld.getFirstImportedTime()),
						uld.getLastImportedTime(), TimeUtils.formatDateTime(uld.getLastImportedTime()),
						uld.getDateImported(), TimeUtils.formatDateTime(uld.getDateImported())));
				b.append(XmlFragments.importClose());
				b.append(XmlFragments.logfileClose());
			}
			} finally {
				lock.release();
			}
			b.append(XmlFragments.pathClose());
		} catch (java.lang.NullPointerException e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, M, e.toString());
		} catch (Exception e) { // catch runtime exceptions
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, M, e.toString());
		}

		b.append(XmlFragments.footer());

		return b.toString();
	} // end toXmlString()

	/**
	 * Synchronized, so two saves on one instance never interleave. It does not write on a
	 * clustered secondary. A failure to open the file triggers restoreBackup, and secondaries are
	 * updated after either outcome.
	 */
	public synchronized boolean putConfiguredData() {
		final String METHODNAME = "putConfiguredData";

		boolean saved = false;

		ElapsedTimer watch = new ElapsedTimer();

		if ((cfsCfgMaster.g.isClustered()) && (array.getInstance().isSecondary())) {
			//Cyfin secondaries do not parse log files.
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "Do not update (" + XML_FILE + ") because we are not a primary.");
		} else {
			if (XML_FILE != null && !XML_FILE.equals("")) {
				//rest by permissions
				FileOperations.prepareFile(XML_FILE);

				FileHandle handle = new FileHandle(XML_FILE);
				FileOperations fileOps = new FileOperations();

				if (!fileOps.open(handle, true)) {
					saved = false;
					if (logging.getInstance().perrReady())
						logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, "ERROR: Could not open file(" + handle.getPath() + ") output.");
					restoreBackup();
				}
				else
				{
					StringBuffer content = new StringBuffer();
					content.append(toXmlString());
					fileOps.write(content, handle);
					FileOperations.close(handle);
					saved = true;
					if (logging.getInstance().pminReady())
						logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "Just saved to disk (" + XML_FILE + ") " + watch.describe());
				}

				// Pushes the catalogue to the peers named by the array communication list;
				// updateSecondaries does nothing unless clustered with secondaries.
				updateSecondaries(array.getInstance().arraysCommGet());
			} else {
				if (logging.getInstance().perrReady())
					logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, "ERROR: XML_FILE IS NULL!!!!");
			}
		} //Array isPrimary

		return saved;
	}

	public void updateSecondaries(Collection<String> secondaries) {
		final String METHODNAME = "updateSecondaries";

		//primary or standalone
		if ((cfsCfgMaster.g.isClustered()) && array.getInstance().hasSecondaries()) {
			if (logging.getInstance().pdebugReady())
				logging.getInstance().pdebug(CURRENT_CLASS_NAME, METHODNAME, "Sending logfiles.xml to secondary(" + secondaries + ")");
			new LogfileRemoteCommands().sendParsedLogfileConfiguration(secondaries, this);
		}
	} //end updateSecondaries()

	/**
	 * Copies XML_FILE to a sibling named with a compact timestamp of the current time appended
	 * after a dot, and reports whether the copy succeeded.
	 */
	public boolean createBackup() {
		final String METHODNAME = "createBackup";
		boolean backedUp;
		if (FileOperations.copyFile(XML_FILE,
				XML_FILE + "." +
						TimeUtils.compactTimestamp(System.currentTimeMillis()))) {
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "Backup (" + XML_FILE + ") to (" +
						XML_FILE + "." + TimeUtils.compactTimestamp(System.currentTimeMillis()) + ") SUCCESSFUL");

			backedUp = true;
		} else {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, "ERROR: Failed to backup (" + XML_FILE + ")");

			backedUp = false;
		}
		return backedUp;
	}

	/**
	 * Copies the sibling named XML_FILE plus a dot and the compact timestamp of the current moment
	 * back over XML_FILE, and reports whether that copy succeeded.
	 */
	private boolean restoreBackup() {
		final String METHODNAME = "restoreBackup";
		boolean returnBool = false;
		if (FileOperations.copyFile(XML_FILE + "." +
						TimeUtils.compactTimestamp(System.currentTimeMillis()),
				XML_FILE)) {
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "RESTORED (" + XML_FILE + "." +
						TimeUtils.compactTimestamp(System.currentTimeMillis()) + ") SUCCESSFUL");

			returnBool = true;
		} else {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, "ERROR: Failed to restore (" + XML_FILE + "." +
						TimeUtils.compactTimestamp(System.currentTimeMillis()) + ")");
		}
		return returnBool;
	}

	/**
	 * A secondary sends a request to the primary instead of reading the disk. On other nodes any
	 * failure, not only a missing file, is logged with the does-not-exist message.
	 */
	private void parseXmlLogfilesFile(File logfilesFile) {
		final String M = "parseXmlLogsfile";

		//Cyfin secondaries do not parse log files.
		if ((cfsCfgMaster.g.isClustered() && array.getInstance().isSecondary())) {
			if (logging.getInstance().pdebugReady())
				logging.getInstance().pdebug(CURRENT_CLASS_NAME, M, "CYFIN SECONDARIES DO NOT READ FROM DISK!!!!");

			//primary send the log configuration for its database
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, M, "Tell primary to give me logfiles data.");
			new LogfileRemoteCommands().sendLogfileConfiguration(array.getInstance().primaryGet().uniqueNameGet(), this);
		} else {
			if (logging.getInstance().pdebugReady())
				logging.getInstance().pdebug(CURRENT_CLASS_NAME, M, "Logfiles file (" + logfilesFile.getAbsolutePath() + ")");

			try
			{
				parseXmlLogfilesFile(new InputSource(new FileInputStream(logfilesFile)));
			} catch (Throwable e) {
				if (logging.getInstance().perrReady())
					logging.getInstance().perr(CURRENT_CLASS_NAME, M, "XML Logfiles file (" + logfilesFile.getAbsolutePath() + ") does not exist.(" + e + ")");
			}
		}
	}

	/**
	 * Parses catalogue text held in memory; unlike the file version, it has no clustered-secondary
	 * check.
	 */
	public void parseXmlLogfilesFile(String data) {
		final String M = "parseXmlLogsfile";

		parseXmlLogfilesFile(new InputSource(new StringReader(data)));
	}

	/**
	 * SAX parsing fills a LogfileXmlHandler bound to this uid and database engine. Its entries are
	 * then merged into the map.
	 */
	private void parseXmlLogfilesFile(InputSource xmlSource) {
		final String M = "parseXmlLogsfile";
		//create XML handler
		LogfileXmlHandler lxh = new LogfileXmlHandler(uid, dbEngine);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, M, e.toString());
		}
		try {
			// Parse the input
			spf.newSAXParser().parse(xmlSource, lxh);
		} catch (Throwable e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, M, e);
		}

		lock.acquireUninterruptibly();
		// putAll overwrites entries with the same key but never deletes others. The entries are
		// merged even after a parse error, so a partial read still adds whatever the handler
		// collected.
		logfiles.putAll(lxh.getEntries());
		lock.release();
	} //end parseXmlLogfilesFile

	public List<LogfileImportData> getWarFilesToPurge(long timeLimitMillisLong) {
		final String METHODNAME = "getWarFilesToPurge";

		List<LogfileImportData> uldic = new ArrayList<LogfileImportData>();

		lock.acquireUninterruptibly();

		try {
			if (logging.getInstance().pmedReady())
				logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME, "Requested Timelimit(" +
						TimeUtils.formatTimestamp(timeLimitMillisLong) + ")");
			for (LogfileImportData uld : logfiles.values()) {
				if (purgeWarFile(uld, timeLimitMillisLong))
					uldic.add(uld);
			} //end for
		} catch (java.lang.NullPointerException e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, e.toString());
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHODNAME, e);
		} catch (Exception e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, e.toString());
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHODNAME, e);
		}
		lock.release();

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, METHODNAME, "OK:war files ready for purge(" + uldic.toString() + ")");

		return uldic;
	}

	/**
	 * Purges only valid entries that have a last imported time strictly before the limit: last
	 * import 1000 with limit 1500 purges, and limit 1000 keeps.
	 */
	public boolean purgeWarFile(LogfileImportData warFile, long timeLimitMillisLong) {
		final String METHODNAME = "purgeWarFile";

		boolean purge = false;

		try {
			if (!warFile.isInvalid()) //not bad file yet
			{
				long lastImportDataTimeMillisLong = warFile.getLastImportedTime();

				//warfile has been report and indexed
				if (lastImportDataTimeMillisLong > 0) {
					if (logging.getInstance().pmedReady())
						logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME, "OK:Logfile(" + warFile.getFullPath() + "),lastImportDataTime(" +
								TimeUtils.formatTimestamp(lastImportDataTimeMillisLong) + ")");
					if (timeLimitMillisLong > lastImportDataTimeMillisLong)
						purge = true;
					else {
						if (logging.getInstance().pmedReady())
							logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME, "Not added:Logfile(" + warFile.getFullPath() + ")");
					}
				} else {
					if (logging.getInstance().pmedReady())
						logging.getInstance().pmed(CURRENT_CLASS_NAME, METHODNAME, "NO:import data(" + warFile.getFullPath() + ")");
				}
			} //end should add file
		} // end try
		catch (java.lang.NullPointerException e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, e.toString());
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHODNAME, e);
		} catch (Exception e) {
			if (logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, METHODNAME, e.toString());
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHODNAME, e);
		}

		return purge;
	}
	
	public final void windowsDomainNameSet (String s)
	{
				if(s==null)
				{
					windowsDomainName = "ignore";
				}
				else if(s.equals(""))
				{
					windowsDomainName = "ignore";
				
				}
				else
				{
					windowsDomainName = s;
						
				}

	}
	
	public void logfileDateFormatIndexSet(String dateFormatIndex)
	{
	}

	/**
	 * Refreshes the catalogue once when it looks empty or has no valid entry. An empty map without
	 * syslog reports no valid logs, because that check comes first; with syslog it reports none
	 * found instead.
	 */
	public String statusMessageGet() {
		final String METHODNAME = "statusMessageGet";

		// Important errors
		String statusMessage;
		if (!anyValidLogs() ||
				!anyLogs()) {
			updateLogfilesInformation();
		}

		if (!anyValidLogs()) {
			statusMessage = utilProperties.getPropValue("propsWarnings", "warning.logfiles.noValidFound", "No Valid Logfiles Were Found", new Object[] {path, prefix});
		} else if (!anyLogs()) {
			statusMessage = utilProperties.getPropValue("propsWarnings", "warning.logfiles.noneFound", "No Logfiles Were Found", new Object[] {path, prefix});
		} else {
			statusMessage = "Logfiles were found";
		}

		return statusMessage;
	}

	/**
	 * Runs under the lock so each entry's suffix matches uid after uidSet changes it.
	 */
	public void updateParentUid() {
		final String METHODNAME = "updateParentUid";

		lock.acquireUninterruptibly();
		for (LogfileImportData uld : logfiles.values()) {
            uld.setSuffix(uid);
        }
		lock.release();
	}

	public boolean isAnyCompressed() {
		final String METHODNAME = "isAnyCompressed";

		boolean any = false;

		lock.acquireUninterruptibly();

		//Looking for compressed
		for (LogfileImportData uld : logfiles.values()) {
			if (uld.isCompressed()) {
				any = true;
				break;
			}
		}

		lock.release();

		if (logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, METHODNAME, "Any compressed files? (" + any + ")");

		return any;
	}

	public boolean isDb() {
		return false;
	}

	/**
	 * These return constants in this class. isConfigEnabled, syncData and isConfigEnabled's
	 * MDEFENDER check consult them, so those branches take effect only where they answer true.
	 */
	public boolean isO365() {
		return false;
	}
	
	public boolean isMDefender() {
		return false;
	}

	public UserAccountStore dbEngineGet() {
		return null;
	}

	public boolean xmlEngineGet() {
		return false;
	}

	/**
	 * Prepends the configuration manager's script for the source name, then adds a deferred
	 * getXmlLogfiles call whose single argument is this uid.
	 */
	public String toXmlScript(String sourcename) {
		StringBuffer b = new StringBuffer();

		b.append(cfsCfgMaster.xmgr.toXmlScript(sourcename));

		ArrayList items = new ArrayList();
		items.add(uid);
		b.append(XmlScriptUtil.methodCall("getXmlLogfiles", /*execute*/false, null, items, sourcename));

		return b.toString();
	}

	/**
	 * Builds a plain-text diagnostic block. prefixGet is dereferenced, so prefix must be non-null.
	 */
	public StringBuffer toProfiler() {
		final String METHODNAME = "toProfiler";

		StringBuffer b = new StringBuffer();
		b.append("\t").append("begin..alias(").append(aliasGet()).append(")").append("\n");
		b.append("\t\t").append("type(").append(typeOfProxyGet()).append(")").append("\n");
		b.append("\t\t").append("path(").append(pathGet()).append(")").append("\n");

		if (!prefixGet().equals(""))
			b.append("\t\t").append("prefix(").append(prefixGet()).append(")").append("\n");

		if (filenameFilter != null && !filenameFilter.equals(""))
			b.append("\t\t").append("filenameFilter(").append(filenameFilter).append(")").append("\n");

		b.append("\t\t").append("dataTypes(").append(dataTypes).append(")...").append("\n");
		b.append("\t\t").append("fields(").append(fields).append(")...").append("\n");
		b.append("\t\t").append("directory(").append(uidGet()).append(")...").append("\n");
		b.append("\t\t").append("isDb(").append(isDb()).append(")...").append("\n");
		b.append("\t\t").append("isO365(").append(isO365()).append(")...").append("\n");
		b.append("\t\t").append("isArray(").append(isArray()).append(")...").append("\n");
		b.append("\t\t").append("timezone(").append(timezone).append(")...").append("\n");
		b.append("\t").append("end..alias(").append(aliasGet()).append(")").append("\n");

		return b;
	}

	public String filenameFilterGet() {
		return filenameFilter;
	}

	public void filenameFilterSet(String s) {
		filenameFilter = s;
	}

	public final void uidSet (String s)
	{

		// Only a real change rewrites the suffix of every entry; setting the same uid again does
		// nothing.
		if ((uid==null) || (!uid.equals (s)))
		{
			uid = s;
			updateParentUid();
		}

	}

	public final void aliasSet (String s)
	{

		alias = s;

	}

	public final void syslogFilterSet (String s)
	{

		syslogFilter = s;

	}

	public final void encodedSyslogFilterSet (String s)
	{
		syslogFilter = utilBase64.base64DecodeUrl(s);
	}

	public final void synchronousSet (String s)
	{
		synchronous = Boolean.valueOf(s);
	}

	public void pathSet (String s)
	{
		path = s;
	}

	public void syslogPortSet (String s)
	{
		// A value that cannot be parsed leaves the port as it was, because the current port is the
		// fallback argument.
		syslogPort =  IntParser.parseOr(syslogPort, s);
	}

	public void syslogPortSet (int i)
	{
		syslogPort = i;
	}

	public void syslogPortTypeSet (String s)
	{
		// Upper-cases the text before valueOf, so udp selects UDP; an unknown name throws
		// IllegalArgumentException.
		syslogPortType = Forwarder.Protocol.valueOf(s.toUpperCase());
	}


	public final void prefixSet (String s)
	{

		prefix = s;

	}

	public final void cfgSet(cfsCfgMaster c)
	{
		cfg=c;
	}


	public final void paloaltoTrafficDisabledSet (String s)
	{
		paloaltoTrafficDisabled = Boolean.parseBoolean(s);
	}

	public final void paloaltoTrafficDisabledSet (boolean b)
	{
		paloaltoTrafficDisabled = b;
	}


	public final void directImportDisabledSet (String s)
	{
		directImportDisabled =  Boolean.parseBoolean(s);
	}

	public final void directImportDisabledSet (boolean b)
	{
		directImportDisabled = b;
	}

	public final void syslogEnabledSet (String s)
	{
		syslogEnabled =  Boolean.parseBoolean(s);
	}

	public final void syslogEnabledSet (boolean b)
	{
		syslogEnabled = b;
	}


	public final void syslogSslSet (String s)
	{
		syslogSsl =  Boolean.parseBoolean(s);
	}

	public final void syslogSslSet (boolean b)
	{
		syslogSsl = b;
	}


	public final void syslogHourlyRotateSet (String s)
	{
		syslogHourlyRotate =  Boolean.parseBoolean(s);
	}

	public final void syslogHourlyRotateSet (boolean b)
	{
		syslogHourlyRotate = b;
	}


	public final void syslogCompressedSet (String s)
	{
		syslogCompressed =  Boolean.parseBoolean(s);
	}

	public final void syslogCompressedSet (boolean b)
	{
		syslogCompressed = b;
	}

	public final void isArraySet (String s)
	{

		// Only a case-insensitive true sets the flag; null or any other text clears it.
		isArray = (s != null && s.equalsIgnoreCase("true"));
	}

	public final void isArraySet (boolean b)
	{
		isArray = b;
	}

	public final void liveLogsSet (String s)
	{

		liveLogs = (s != null && s.equalsIgnoreCase("true"));
	}

	public final void typeOfProxySet (String s)
	{

		typeOfProxy = s;

	}

	public final void timezoneSet  (String s)
	{
		timezone = s;
	}

	public final void dataTypeSet (Collection<String> types)
	{
		dataTypes.clear();
		dataTypes.addAll (types);
	}

	public final void dataTypeAdd (String s)
	{
		dataTypes.add (s);
	}

	public final void fieldsSet (Map<String, FieldSource> s)
	{
		fields.clear();
		fields.putAll(s);
	}

	public final void fieldsAdd (String name, String value)
	{
		fields.put(name, FieldSource.valueOf(value));
	}

	/**
	 * Parses name=VALUE as written by toXml. Text without exactly one equals sign is ignored, and
	 * an unknown VALUE makes valueOf throw.
	 */
	public final void fieldsAdd (String sme)
	{
		String[] split = sme.split("=");
		if (split.length == 2) {
			fields.put(split[0], FieldSource.valueOf(split[1]));
		}
	}

	public final String uidGet()
	{
		return uid;
	}

	public final String aliasGet()
	{
		return alias;
	}

	public final String syslogFilterGet()
	{
		return syslogFilter;
	}

	public final boolean isSynchronous()
	{
		return synchronous;
	}

	public boolean isVpnConfig() {
		return vpnConfig;
	}

	public final boolean isPaloAltoConfig() {
		return "Palo Alto".equalsIgnoreCase(typeOfProxy);
	}

	public final boolean isFortiGateConfig() {
		return "FortiGate".equals(typeOfProxy);
	}

	/**
	 * Suppose dataTypes holds FIREWALL only. A VPN source then follows VPN_ENABLED, and the two
	 * vendor types of isPaloAltoConfig and isFortiGateConfig follow PALOALTO_ENABLED. Any other
	 * type is disabled. Each switch defaults to false when unset.
	 */
	public final boolean isConfigEnabled() {
		// Web configs are always enabled
		if (!dataTypes.isEmpty() && !dataTypes.contains("WEB")) {
			if (isVpnConfig()) {
				// this is a VPN config
				return ServiceLocator.getDataBooleanOr(
						getKey(),
						ServiceLocator.DataScope.CUSTOMER_DATA,
						"VPN_ENABLED",
						false);
			}
			if (isMDefender()) {
				// this is an MDEFENDER config
				return ServiceLocator.getDataBooleanOr(
						getKey(),
						ServiceLocator.DataScope.CUSTOMER_DATA,
						"MDEFENDER_ENABLED",
						false);
			}
			if (isO365()) {
				// this is an O365 config
				return ServiceLocator.getDataBooleanOr(
						getKey(),
						ServiceLocator.DataScope.CUSTOMER_DATA,
						"OFFICE365_ENABLED",
						false);
			}
			// Palo Alto and FortiGate are enabled by the Palo Alto switch,
			// any other config is disabled
			return (isPaloAltoConfig() || isFortiGateConfig())
					&& ServiceLocator.getDataBooleanOr(
						getKey(),
						ServiceLocator.DataScope.CUSTOMER_DATA,
						"PALOALTO_ENABLED",
						false);
		}
		return true;
	}

	public final boolean isArrayGet()
	{
		return isArray;
	}

	public final boolean isSyslogEnabled()
	{
		return syslogEnabled;
	}

	public final boolean isSyslogHourlyRotate()
	{
		return syslogHourlyRotate;
	}

	public final boolean isSyslogSsl()
	{
		return syslogSsl;
	}

	public final boolean isSyslogCompressed()
	{
		return syslogCompressed;
	}

	public final boolean isDirectImportDisabled()
	{
		return directImportDisabled;
	}

	public final String typeOfProxyGet()
	{
		return typeOfProxy;
	}

	public final String pathGet()
	{
		return path;
	}

	public final int syslogPortGet()
	{
		return syslogPort;
	}

	public final Forwarder.Protocol syslogPortTypeGet()
	{
		return syslogPortType;
	}

	public final String prefixGet()
	{
		return prefix;
	}

	public final Map<String, FieldSource> fieldsGet() {
		return fields;
	}

	/**
	 * Only the entries mapped to the first FieldSource constant are kept. The field names category
	 * and application, in any case, become their token keys; other names are logged as
	 * unrecognized.
	 */
	public final Collection<String> getDisabledFields () {
		return fields.entrySet()
				.stream()
				// get only the fields that come from Wavecrest
				.filter(entry -> entry.getValue() == FieldSource.WAVECREST)
				// get the token name
				.map(entry -> {
					switch (entry.getKey().toLowerCase()) {
						case "category":
							return BaseToken.TokenKey.CATEGORY.getKey();
						case "application":
							return BaseToken.TokenKey.APPLICATION.getKey();
						default:
							// Oops! field not recognized
							if(logging.getInstance().perrReady()) {
								logging.getInstance().perr(
										CURRENT_CLASS_NAME,
										"getDisabledFields",
										"ERROR: Unrecognized field: " + entry.getKey());
							}
							return null;
					}
				})
				.collect(Collectors.toSet());
	}

	/**
	 * The data to process
	 */
	public final Collection<String> dataTypesGet() {
		return dataTypes;
	}
	
	/**
	 * From the type of data enabled, select the TextParsers to activate
	 */
	public final Collection<String> getEnabledDataTypes() {
		// Expands data kinds into parser type names: WEB adds two, FIREWALL three and VPN five.
		// Unknown kinds add nothing, and an empty set gives an empty result.
		Set<String> enabledDataTypes = new HashSet<>();
		// Web metrics
		if (dataTypes.contains("WEB")) {
			enabledDataTypes.add("WEB");
			enabledDataTypes.add("FORTIGATE_WEB");
		}
		// Firewall metrics
		if (dataTypes.contains("FIREWALL")) {
			enabledDataTypes.add("PALO_ALTO_THREAT");
			enabledDataTypes.add("PALO_ALTO_TRAFFIC");
			enabledDataTypes.add("FORTIGATE_FORWARD");
		}
		// Add the VPN if needed
		if (dataTypes.contains("VPN")) {
			enabledDataTypes.add("VPN_LOGIN");
			enabledDataTypes.add("VPN_LOGOUT");
			enabledDataTypes.add("VPN_IP_ASSIGNMENT");
			enabledDataTypes.add("VPN_CONNECTION");
			enabledDataTypes.add("PACKET");
		}
		return enabledDataTypes;
	}

	public final String timezoneGet() {
		return timezone;
	}

	/**
	 * Any non-null timezone wins over the base zone passed in; ZoneId.of throws when the text is
	 * not a valid zone id.
	 */
	public final ZoneId getTimezoneId(ZoneId baseTz) {
		return timezone == null ? baseTz: ZoneId.of(timezone);
	}

	public final String windowsDomainNameGet()
	{
		return windowsDomainName;
	}

	public final String getXmlFile()
	{
		return XML_FILE;
	}

	public final long firstStartTimeGet()
	{
		return firstStartTime;
	}

	public final long lastStopTimeGet()
	{
		return lastStopTime;
	}

	/**
	 * An alias such as cloudconfig_ABC gives the address for serial ABC, and any other alias gives
	 * the fixed fourSerial address. alias must be non-null.
	 */
	public final DeviceAddress getKey () {
		if (alias.startsWith("cloudconfig_")) {
			return DeviceAddress.ofSerial(alias.substring("cloudconfig_".length()));
		}
		return DeviceAddress.fourSerial;
	}

	/**
	 * Equality uses path, prefix and type only; alias and uid are ignored.
	 */
	@Override
	public boolean equals(Object o)
	{

		boolean ret = false;
		if (o instanceof xmlLogfiles)
		{

			xmlLogfiles other = (xmlLogfiles)o;

			if (path.equals(other.pathGet()) &&
					prefix.equals(other.prefixGet()) &&
					typeOfProxy.equals(other.typeOfProxy))
				ret=true;
		}


		return ret;

	}

	@Override
	public String toString()
	{

		return path + "->" + prefix;

	}

	/**
	 * True when there is no valid entry or the map is empty. Syslog makes the first test pass, so
	 * an empty syslog source still counts as an error.
	 */
	public boolean isError()
	{
		return (!anyValidLogs() || !anyLogs());
	} //isError()

	public boolean isArray() {
		return isArray;
	}
	/**
	 * True when the configuration engine finds an entry for this type using the same extra flag as
	 * validateLogConfiguration.
	 */
	public boolean isNewParser() {
		// a new parser defines how to parse new types
		return LogConfigurationEngine.getInstance().getConfiguration(typeOfProxy, true) != null;
	}

	/**
	 * Releases one permit without acquiring one, so it is only correct for a caller that already
	 * holds the lock.
	 */
	public void releaseLock()
	{

		if(logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, "releaseLock", "Lock status hasQueuedThreads (" + lock.hasQueuedThreads()  + "), queueLength(" + lock.getQueueLength()  + "), toString(" + lock.toString()  + ")");
		lock.release();

	}

	/**
	 * Matches an entry whose name ends with the remote file name and whose first recorded time
	 * equals the remote start time exactly.
	 */
	@Override
	public boolean findMatch(LogfileLocator.LogFileInfo ftsLog) {
		try {
			lock.acquireUninterruptibly();
			return logfiles.values().stream()
					.filter(e -> e.getName().endsWith(ftsLog.getFileName()))
					.anyMatch(e -> e.getFirstRecordedTime() == ftsLog.getStartTime());
		}
		finally {
			lock.release();
		}
	}

	/**
	 * Strips a leading proxy from the remote file name and then adds this source's prefix. For
	 * example, /remote/proxyA.log with path /logs and prefix px gives /logs/pxA.log.
	 */
	@Override
	public String formatLocalLogFilePath(String remotePath) {
		// remove the "proxy" prefix
		String name = Paths.get(remotePath).getFileName().toString();
		if (name.startsWith("proxy")) {
			name = name.substring(5);
		}
		return Paths.get(path, prefix + name).toString();
	}

	public Optional<String> getBaseMetricIndex () {
		return vpnConfig ?
				Optional.of(System.getProperty("wc.reporter.metric.index", "wc-%s*/").replaceFirst("wc", "wcvpn")) :
				Optional.empty();
	}

	public Optional<String> getBaseConnectionMetricIndex() {
		return vpnConfig ?
				Optional.of(System.getProperty("wc.reporter.metric.index", "wc-%s*/")
				.replaceFirst("wc", "wcvpnconn")
				.replace("%s", "")) :
				Optional.empty();
	}

	public Optional<String> getBasePaloAltoMetricIndex() {
		return isPaloAltoConfig() ?
				Optional.of(System.getProperty("wc.reporter.metric.index", "wc-%s*/")
				.replaceFirst("wc", "wcpaloalto")
				.replace("%s", "")) :
				Optional.empty();
	}

	public Optional<String> getBaseFortiGateMetricIndex() {
		return isFortiGateConfig() ?
				Optional.of(System.getProperty("wc.reporter.metric.index", "wc-%s*/")
				.replaceFirst("wc", "wcfortigate")
				.replace("%s", "")) :
				Optional.empty();
	}

	/** Enumerations */
	public enum FieldSource {
		/**
		 * Constants are read by name through valueOf in the fieldsAdd methods and written by name
		 * in toXml.
		 */
		WAVECREST,
		CONFIG,
		SUPPLEMENTAL;
	}

}
