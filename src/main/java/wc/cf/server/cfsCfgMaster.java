package wc.cf.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import unnamed.CfsData;
import unnamed.CipherKey;
import unnamed.ConnectionCounter;
import unnamed.ConnectionInfo;
import unnamed.DeviceAddress;
import unnamed.ServiceLocator;
import unnamed.PlatformUtil;
import unnamed.NtlmUtils;

import unnamed.DbManager;
import unnamed.ProductVersion;
import unnamed.ReportConstants;
import unnamed.DurationVisitFilter;
import unnamed.RepeatingUrlVisitFilter;
import unnamed.VisitFilter;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

/**
 * The server configuration: the settings file of the product (key=value lines in the configuration
 * folder), the database configuration and the product information that every part asks for.
 * <p>
 * One configuration runs at a time: it is built by {@code CfsConfig} or {@code CbsConfig} at start
 * and kept in {@code CfsData.cfsConfig}. Settings changed through the console are held here and
 * written back by {@link #putConfiguration(int)}.
 */
public class cfsCfgMaster
{
	private static final String logTag = "cfsCfgMaster";

	/** Levels of {@link #checkSetting(int)} and {@link #isLoaded(int)}: the settings file was read. */
	public static final int LEVEL_FILE = 0;
	/** The settings and the database configuration were read. */
	public static final int LEVEL_DATABASE = 1;

	/** The product information of the running product. */
	public static ProductVersion productInfo;
	/** The same product information, under the names its callers use. */
	public static ProductVersion g;
	public static ProductVersion featureFlags;
	public static ProductVersion instance;
	public static ProductVersion settings;
	public static ProductVersion product;
	public static ProductVersion current;
	public static ProductVersion v;

	/** The logfile configurations of the running configuration. */
	public static cfsXmlManager xmgr;

	/** File checks by path. */
	public static final unnamed.FileHelper fileHelper = new unnamed.FileHelper();

	/** The content-type and extension groups of db/content.xml, read at first use. */
	public static final unnamed.BlockedContent contentXmlReader = new unnamed.BlockedContent(null);
	public static final unnamed.BlockedContent blockedContent = contentXmlReader;

	/** The configuration folder, ending with a separator. */
	public static String cfgPath = "";
	/** The settings file of the running configuration. */
	public static String cfgFileNameAlt = "";
	/** The last status message of the URL lists (listStatusGet). */
	public static String profilerFile = "";
	/** The last server status error. */
	public static String logDirectory2 = "";
	public static String filterModeSetting = "";
	public static String categoryResolutionStatus = "";
	/** Hour of the imported-data delete, -1 when none is set. */
	public static int importDataDeleteTime = -1;
	public static String importDataDeleteConstraint = "";
	/** 1 when the last test e-mail (sendTestEmail) went out, else 0. */
	public static int LOG_LEVEL = 0;
	/** When the last licence-exceeded notice went out. */
	public java.util.Date epochDate = new java.util.Date(0);
	/** The list downloader of the last list download attempt. */
	public unnamed.FileDownloader reportTimer;

	protected String cfgBackupPath = "";
	protected long lastModifiedDateUpdated = 0;

	private final Properties values = new Properties();
	private int loadedLevel = -1;
	private boolean restartRequested = false;
	private String lastError = "";
	private final ZonedDateTime started = ZonedDateTime.now();

	/** The configuration built last, for the static settings below. */
	private static cfsCfgMaster running;

	protected cfsCfgMaster()
	{
		running = this;
	}

	/**
	 * The settings file: the configuration file named at start (held in cfgBackupPath), in the
	 * database folder unless it is given with its path.
	 */
	private String settingsFile()
	{
		String name = (cfgBackupPath == null || cfgBackupPath.isEmpty()) ? "cfs.cfg" : cfgBackupPath;
		return new File(name).isAbsolute() ? name : utilProductPaths.createDbPath(name);
	}

	/** Sets the settings file name. Runs once the paths are set. */
	public void initialize()
	{
		initialize(null);
	}

	public void initialize(Object unused)
	{
		cfgFileNameAlt = settingsFile();
	}

	/** Registers the product information under all of its names. */
	public static void setProductInfo(ProductVersion info)
	{
		productInfo = info;
		g = info;
		featureFlags = info;
		instance = info;
		settings = info;
		product = info;
		current = info;
		v = info;
	}

	/** Names the running configuration (CfsData.cfsConfig) in a command script. */
	public String toXmlScript(String prefix)
	{
		return prefix + "<object class=\"unnamed.CfsData\" staticfield=\"cfsConfig\" />";
	}

	/**
	 * Reads the configuration: the settings file and the database configuration (cbs checks
	 * level 1 after it, as cfs does after {@link #loadDatabaseConfiguration()}).
	 */
	public boolean loadConfiguration()
	{
		return loadDatabaseConfiguration();
	}

	/**
	 * Reads the settings file. A missing file leaves the defaults; a file that can't be read is
	 * an error.
	 */
	public boolean readSettings()
	{
		final String methodName = "readSettings";
		File file = new File(cfgFileNameAlt);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				synchronized (values) {
					values.clear();
					values.load(in);
				}
				lastModifiedDateUpdated = file.lastModified();
			} catch (IOException e) {
				lastError = "Unable to read " + file + ": " + e.getMessage();
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(logTag, methodName, lastError);
				}
				return false;
			}
		}
		loadedLevel = Math.max(loadedLevel, LEVEL_FILE);
		return true;
	}

	/**
	 * Reads the settings file, then the database configuration ({@code dbs.cfg}, the embedded
	 * database when it has none) and checks the connection of its default database. A start that
	 * finds a database the setup has not yet finished asks for a restart.
	 */
	public boolean loadDatabaseConfiguration()
	{
		if (!readSettings()) {
			return false;
		}
		DbManager manager = DbManager.getInstance();
		if (manager.getDefaultConfig() == null) {
			// An upgrade from before 9.2.7 removes dbs.cfg: the product's embedded database, as
			// shipped (alias and schema named as the settings file), is configured again. A file
			// that loaded nothing is kept as it is.
			String name = new File(settingsFile()).getName().replaceFirst("\\.cfg$", "");
			unnamed.DbConfig embedded = new unnamed.DbConfig();
			embedded.setAlias(name);
			embedded.setType("derby");
			embedded.setDatabaseLocation("data");
			embedded.setSchema(name);
			manager.addConfig(embedded);
			if (!new File(manager.getConfigFilePath()).exists()) {
				manager.saveAllConfigs(false);
			}
		}
		if (!manager.checkConnection()) {
			lastError = "Unable to connect to the database " + manager.getDefaultConfig();
			restartRequested = booleanValue("configured", false);
			return false;
		}
		loadedLevel = LEVEL_DATABASE;
		xmgr = new cfsXmlManager(this);
		return true;
	}

	/** True when the configuration was read up to the given level. */
	public boolean checkSetting(int level)
	{
		return loadedLevel >= level;
	}

	public boolean isLoaded(int level)
	{
		return checkSetting(level);
	}

	/** True once the setup has been completed and saved. */
	public boolean isConfigured()
	{
		return booleanValue("configured", false);
	}

	public boolean isAvailable()
	{
		return checkSetting(LEVEL_DATABASE);
	}

	public void requestRestart()
	{
		restartRequested = true;
		loggingEvent.system("Restart requested.");
	}

	public boolean isRestartRequested()
	{
		return restartRequested;
	}

	/** Reads the configuration again. */
	public void restart()
	{
		restartRequested = false;
		loadDatabaseConfiguration();
	}

	/** The daily reset of the configuration: settings changed on disk are read again. */
	public void runDailyCleanup()
	{
		refreshStatus();
	}

	public void refreshStatus()
	{
		File file = new File(cfgFileNameAlt);
		if (file.isFile() && file.lastModified() != lastModifiedDateUpdated) {
			readSettings();
		}
		listStatusGet();
	}

	/**
	 * Writes the settings file.
	 * @param level unused level of the write, kept for the callers
	 */
	public boolean putConfiguration(int level)
	{
		final String methodName = "putConfiguration";
		try {
			write(new File(cfgFileNameAlt));
			lastModifiedDateUpdated = new File(cfgFileNameAlt).lastModified();
			return true;
		} catch (IOException e) {
			lastError = "Unable to write " + cfgFileNameAlt + ": " + e.getMessage();
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logTag, methodName, lastError);
			}
			return false;
		}
	}

	public boolean putConfiguration()
	{
		return putConfiguration(0);
	}

	public boolean save()
	{
		return putConfiguration(0);
	}

	public boolean apply()
	{
		return putConfiguration(0);
	}

	public boolean applyChanges()
	{
		return putConfiguration(0);
	}

	public boolean restoreSettingsSave()
	{
		return putConfiguration(0);
	}

	private void write(File file) throws IOException
	{
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			synchronized (values) {
				values.store(out, null);
			}
		}
	}

	/** A setting, or the default when it is not set. */
	public String value(String key, String defaultValue)
	{
		return values.getProperty(key, defaultValue);
	}

	public int intValue(String key, int defaultValue)
	{
		try {
			return Integer.parseInt(value(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean booleanValue(String key, boolean defaultValue)
	{
		String v = value(key, "").trim();
		if (v.isEmpty()) {
			return defaultValue;
		}
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on") || v.equals("1") || v.equalsIgnoreCase("yes");
	}

	/** Sets a setting; null removes it. */
	public void put(String key, Object value)
	{
		if (value == null) {
			values.remove(key);
		} else {
			values.setProperty(key, String.valueOf(value));
		}
	}

	public String getLastError()
	{
		return lastError;
	}

	public String getProductName()
	{
		return productInfo == null ? "" : productInfo.getProductName();
	}

	public String serialNumberGet()
	{
		return value("serialNumber", "");
	}

	public int portGet()
	{
		return intValue("sapCommunicationPort", 0);
	}


	/** The URL lists' status: 1 OK, 2 warning, 3 error; its message is kept in profilerFile. */
	public int listStatusGet()
	{
		unnamed.PluginRegistry lists = unnamed.PluginRegistry.getInstance();
		profilerFile = lists.getReadinessMessage();
		return lists.allPluginsOk() ? 1 : lists.getMaxListStatus() < unnamed.PluginContract.ERROR_BASE ? 2 : 3;
	}

	/** The licence status: 1 fine, 2 warning (close to expiry), 3 error (blocked, expired or invalid). */
	public int activationKeyStatusGet()
	{
		return productInfo.getCurrentLicenseInfo().getStatus();
	}

	/** The console address on this machine. */
	public String getUrl()
	{
		return getUrl(consolePort());
	}

	public String getUrl(int port)
	{
		return getBaseUrl(port);
	}

	public String getBaseUrl()
	{
		return getBaseUrl(consolePort());
	}

	public String getBaseUrl(int port)
	{
		return (isSslEnabled() ? "https" : "http") + "://" + value("hostName", "localhost") + ":" + port;
	}

	/** The log folder: the setting, else the product's log folder. */
	public String getLogDirectory()
	{
		return value("logDirectory", utilProductPaths.getLogDirectory());
	}



	/** The profiler's file: PROFILER_FILE of the settings (".htm" read as ".html"), else sprofile.html of the log folder. */
	public String getProfileFile()
	{
		String file = value("PROFILER_FILE", "");
		return file.isEmpty() ? utilProductPaths.createLogPath("sprofile.html") : file.endsWith(".htm") ? file + "l" : file;
	}

	public String getStartDateTime()
	{
		return started.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	public String startedDateTimeGet()
	{
		return getStartDateTime();
	}

	/**
	 * The filter's status line: 14 "+"-separated fields, empty where the program holds no value.
	 * 1 name, 2 proxy type, 3 version, 4 -, 5 health ("yes" filtering, "no" not blocking), 6 -,
	 * 7 ids monitored, 8 ids licensed, 9 hit count, 10 blocked count, 11 id type, 12 operating
	 * system, 13 block all on error, 14 safe search (0/1).
	 */
	public StringBuffer createBuffer()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getProductName()).append('+');
		sb.append(productInfo.getProxyName()).append(' ').append(productInfo.getProxyLabel()).append('+');
		sb.append(productInfo.getVersion()).append('+');
		sb.append('+');
		sb.append(isFilterStatusOk() ? "yes" : "no").append('+');
		sb.append('+');
		sb.append(ConnectionInfo.getMonitoredIdCount(DeviceAddress.fourSerial)).append('+');
		sb.append(productInfo.getCurrentLicenseInfo().getNumberOfUsers()).append('+');
		// every request counts in the total; a blocked one also in the connections
		sb.append(ConnectionCounter.getInstance().getTotal()).append('+');
		sb.append(ConnectionCounter.getInstance().getConnections()).append('+');
		sb.append('+');
		sb.append(PlatformUtil.getOsName()).append('+');
		sb.append('+');
		sb.append(safeSearchGet() ? "1" : "0");
		return sb;
	}

	/** True when the licence allows the given number of users. */
	public boolean isAllowed(int userCount)
	{
		return productInfo != null && productInfo.getCurrentLicenseInfo().isUsable()
				&& userCount <= productInfo.getCurrentLicenseInfo().getNumberOfUsers();
	}

	public long remoteLoggerMonitorTimeGet()
	{
		try {
			return Long.parseLong(value("remoteLoggerMonitorTime", "0").trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/** The visit filter's seconds between two visits of a user; -1 when the visit filter is off. */
	public long getDedupSeconds()
	{
		return getLastSeenTime();
	}

	/** Normalizes a user, group or machine id: trimmed, lower case, "\" as domain separator. */
	public static String normalizeIdWithDefaults(String id)
	{
		if (id == null) {
			return "";
		}
		return id.trim().replace('/', '\\').toLowerCase();
	}

	/** Whether ids keep their domain (the directory's domain names setting). */
	public static boolean usesProxyAuth()
	{
		return running != null && ServiceLocator.getDataBooleanOr(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "GAI_USE_DOMAIN_NAMES", false);
	}

	/** Whether ids are case sensitive (the directory's case sensitivity setting). */
	public static boolean isTlsOn()
	{
		return running != null && ServiceLocator.getDataBooleanOr(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "GAI_USE_CASE_SENSITIVITY", false);
	}

	/** The proxy's server name (NTLM), as the proxy settings write it. */
	public static String getServerName()
	{
		return running == null ? "localhost" : running.getSapServerName();
	}

	public static int getServerPort()
	{
		return running == null ? 9090 : consolePort();
	}

	public static void setFilterMode(String mode)
	{
		filterModeSetting = mode;
		if (running != null) {
			running.put("filterMode", mode);
		}
	}

	public static void setFilterAction(String action)
	{
		if (running != null) {
			running.put("filterAction", action);
		}
	}

	/** Records an error for the administrator: the system event log and the last error. */
	public static void reportError(String message)
	{
		loggingEvent.systemError(message);
		if (running != null) {
			running.lastError = message;
		}
	}

	// The local logger: each setting is read and written under the names its callers use.

	/** Logger enabled. */
	public boolean isReady()
	{
		return booleanValue("loggerEnabled", false);
	}

	public void setConfigDirectory(Object enabled)
	{
		put("loggerEnabled", enabled);
	}

	/** Logger receives remote (appliance) logs. */
	public boolean isConnected()
	{
		return booleanValue("loggerRemote", false);
	}

	public void setPathSeparator(Object remote)
	{
		put("loggerRemote", remote);
	}

	/** The hosts that the logger takes records from. */
	public String getLoggerHost()
	{
		return value("loggerHost", "");
	}

	public void setLogDirectory(Object hosts)
	{
		put("loggerHost", hosts);
	}

	public int getLoggerDaemonPort()
	{
		return intValue("loggerPort", 0);
	}

	public void setLoggerPort(Object port)
	{
		put("loggerPort", port);
	}

	/** The logger's port, or the receiving mode that setLocalLogger asked for; -1 when it is off. */
	public int getLastErrorCode()
	{
		return intValue("loggerPort", -1);
	}

	public void setLogMode(Object mode)
	{
		put("loggerMode", mode);
	}

	public void setBindAddress(Object digest)
	{
		put("loggerFilterDigest", digest);
	}

	/** The logger's log folder, absolute; the log folder while none is set (an empty one is none). */
	public String getResolvedLogDirectory()
	{
		String folder = value("loggerLogFile", "");
		return new File(folder.isEmpty() ? getLogDirectory() : folder).getAbsolutePath();
	}

	public void setHelpDir(Object logFile)
	{
		put("loggerLogFile", logFile);
	}

	// Mail server settings, as the console's email page writes them.

	public int getEmailPort()
	{
		return intValue("emailServerPort", 25);
	}

	public boolean isEmailSecure()
	{
		return booleanValue("emailSsl", false);
	}

	/** The sender address of the mail the server sends: the administrator's when none of its own is set. */
	public String getEmailFromRecipient()
	{
		String from = value("emailAddressFrom", "");
		return from.isEmpty() ? emailAddressAdministratorToGet() : from;
	}

	/** The mail login; empty when none is set (the console stores NOT_SET then). */
	public String getEmailLogin()
	{
		String login = value("emailUsername", "");
		return login.equals("NOT_SET") ? "" : login;
	}

	/** The mail password, stored encrypted as hex; empty when none is set. */
	public String getEmailPassword()
	{
		String hex = value("emailPassword", "");
		if (hex.isEmpty() || hex.equals("NOT_SET")) {
			return "";
		}
		try {
			return new String(CipherKey.getInstance().decrypt(NtlmUtils.hexStringToBytes(hex)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	// Further settings, by the names their callers use.

	/** The shift of a logfile's recorded times, the same as of its imported records. */
	public long getStartMillis()
	{
		return getImportOptions();
	}

	public String getInterfaceUrl()
	{
		return value("interfaceUrl", getBaseUrl());
	}

	public String getOtherwiseEmail()
	{
		return value("otherwiseEmail", "");
	}

	public int getOtherwiseHour()
	{
		return intValue("otherwiseHour", 0);
	}

	public String getOtherwiseDay()
	{
		return value("otherwiseDay", "");
	}

	public boolean isOtherwiseEnabled()
	{
		return booleanValue("otherwiseEnabled", false);
	}

	/** The remote logger that the firewall logs go to: the logging host. */
	public String getLogServerAddress()
	{
		return getLoggerHost();
	}

	public boolean isInspectEnabled()
	{
		return booleanValue("inspectEnabled", false);
	}

	public String getServerAlias()
	{
		return value("aliasName", "");
	}

	public boolean isSslRequired()
	{
		return booleanValue("sslRequired", false);
	}

	/** True when the licence is an evaluation. */
	public boolean isEvaluationMode()
	{
		return productInfo.getCurrentLicenseInfo().isEvaluation();
	}

	public String getSapThreadLimit()
	{
		return value("threadLimit", "");
	}

	public String getSapSelectorLimit()
	{
		return value("selectorLimit", "");
	}

	public String getSapCleanupInterval()
	{
		return value("cleanupInterval", "");
	}

	/** The reporter that the protocol analyzer logs go to: the logging host. */
	public String getReporterAddress()
	{
		return getLoggerHost();
	}

	public String getProxyLoginName()
	{
		return value("proxyLoginName", "");
	}

	public String getProxyLoginSecret()
	{
		return value("proxyLoginSecret", "");
	}

	public String getDomainName()
	{
		return value("sapDomainName", "");
	}

	/** The external server name of interactive report links. */
	public String getAlternateServerName()
	{
		return getLastWarning();
	}

	public boolean fileNameOptionGet()
	{
		return Boolean.parseBoolean(value("fileNameOption", "false"));
	}

	public String fileNameFormatGet()
	{
		return value("fileNameFormat", "");
	}

	public String getSapMultipleSelectors()
	{
		return value("sapMultipleSelectors", "");
	}

	public boolean safeSearchGet()
	{
		return booleanValue("sapGoogleSafe", false);
	}

	/** The reporting of the proxy's hits; unless set, on when the product has reporting. */
	public int reportingGet()
	{
		return intValue("reporting", productInfo != null && productInfo.isReportingEnabled() ? 1 : 0);
	}

	public boolean isStateRunning()
	{
		return booleanValue("stateRunning", false);
	}

	/** The proxy logs on this server (or to its syslog address) unless it sends to a remote logger (mode 2). */
	public boolean isSingleRunMode()
	{
		return booleanValue("singleRunMode", !isMultiRunMode());
	}

	public boolean isMultiRunMode()
	{
		return intValue("loggerMode", 0) == 2;
	}

	public boolean isPollingEnabled()
	{
		return booleanValue("pollingEnabled", false);
	}

	/** Whether the firewall logs go to the remote logger. */
	public boolean isLogSystemEnabled()
	{
		return isConnected();
	}

	public boolean isFilterStatusOk()
	{
		return booleanValue("filterStatusOk", true);
	}

	public boolean importingDashboardGet()
	{
		return booleanValue("importingDashboard", false);
	}

	public int getServerStatus()
	{
		return intValue("serverStatus", 0);
	}

	public String getSapServerName()
	{
		return value("sapServerName", "");
	}

	public String getSapProxyChainUsername()
	{
		return value("sapProxyChainUsername", "");
	}

	public String getSapProxyChainPort()
	{
		return value("sapProxyChainPort", "");
	}

	public String getSapProxyChainPassword()
	{
		return value("sapProxyChainPassword", "");
	}

	public String getSapProxyChainHost()
	{
		return value("sapProxyChainHost", "");
	}

	public String getSapProxyChain()
	{
		return value("sapProxyChain", "");
	}

	public String getSapLoginNames()
	{
		return value("sapLoginNames", "");
	}

	public String getSapDomainName()
	{
		return value("sapDomainName", "");
	}

	public String getSapDnsHostName()
	{
		return value("sapDnsHostName", "");
	}

	public String getSapDnsDomainName()
	{
		return value("sapDnsDomainName", "");
	}

	public String getDnsHostName()
	{
		return value("sapDnsHostName", "");
	}

	public String getDnsDomainName()
	{
		return value("sapDnsDomainName", "");
	}

	/** 1 once the configuration and its database are loaded (the server runs), else 0. */
	public int getRunMode()
	{
		return checkSetting(LEVEL_DATABASE) ? 1 : 0;
	}

	/** The local address the log transmitter sends from: the one that reaches the logging host. */
	public String getRemoteHost()
	{
		return value("loggerFilterDigest", "");
	}

	public String getPublicUrl()
	{
		return value("publicUrl", getBaseUrl());
	}

	public String getProtocol()
	{
		return value("protocol", "HTTP");
	}

	public String getMaxKeySize()
	{
		return value("maxKeySize", "0");
	}

	public String getKeySize()
	{
		return value("keySize", "0");
	}

	public String getLoginAttempts()
	{
		return value("loginAttempts", "3");
	}

	/** The logger's mode; -1 when it is off. */
	public int getLogSystemIndex()
	{
		return getLastErrorCode();
	}

	public int getListStatus()
	{
		return listStatusGet();
	}

	/** The product name that reports carry in their title. */
	public String getLicenseStatus()
	{
		return getProductName();
	}

	/** Whether reports show their detail sections (on unless switched off). */
	public boolean isPausedCheck()
	{
		return booleanValue("showDetails", true);
	}

	public int getLicenseKeyStatus()
	{
		return activationKeyStatusGet();
	}

	public int getInterfacePort()
	{
		return consolePort();
	}

	/**
	 * The console's port, as the console is started from the interface configuration
	 * (kvpairs.json): the HTTP port, or the HTTPS port when only HTTPS is on.
	 */
	private static int consolePort()
	{
		unnamed.RelayPortConfig ports = productInfo.getInterfaceConfiguration();
		return ports.isOutbound() || !ports.isInbound() ? ports.getInboundPort() : ports.getOutboundPort();
	}

	public String getHostName()
	{
		return value("hostName", "localhost");
	}

	public int getAutoSyncHour()
	{
		return intValue("autoSyncHour", 0);
	}

	public boolean filterBlockAnonymousUsersGet()
	{
		return booleanValue("filterBlockAnonymousUsers", false);
	}

	/** The block page: the file that blockMessagePath names, empty when it can't be read. */
	public String blockMessageGet()
	{
		try {
			return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(blockMessagePathGet())), StandardCharsets.UTF_8).trim();
		} catch (IOException | java.nio.file.InvalidPathException e) {
			return "";
		}
	}

	/** The block page file, the shipped stdBlkMsg.htm of the database folder unless another is set. */
	public String blockMessagePathGet()
	{
		return value("blockMessagePath", utilProductPaths.createDbPath("stdBlkMsg.htm"));
	}

	public void filterBlockingMessageFileSetFromArray(String file)
	{
		put("blockMessagePath", file);
	}

	public void setHostIpAddress(String address)
	{
		put("hostName", address);
	}

	public void sapGoogleSafeSet(String on)
	{
		put("sapGoogleSafe", on);
	}

	/** The console address on this machine for a port. */
	public String getUrlForPort(int port)
	{
		return getUrl(port);
	}

	public String getAddress(int port)
	{
		return getBaseUrl(port);
	}

	/** All settings, as a map of their texts. */
	public java.util.Map<String, String> getSettingsMap()
	{
		java.util.Map<String, String> map = new java.util.TreeMap<>();
		synchronized (values) {
			for (String key : values.stringPropertyNames()) {
				map.put(key, values.getProperty(key));
			}
		}
		return map;
	}

	/** Clears every setting; the file keeps them until the next write. */
	public void reset()
	{
		synchronized (values) {
			values.clear();
		}
	}

	// Settings read and written by the console and the jobs, by name.

	public String aliasNameGet() {
		return value("aliasName", "");
	}

	public void aliasNameSet(Object value) {
		put("aliasName", value);
	}

	public String currentKeyGet() {
		return value("currentKey", "");
	}

	public void currentKeySet(Object value) {
		put("currentKey", value);
	}

	public boolean dlAutomaticUpdateGet() {
		return booleanValue("dlAutomaticUpdate", false);
	}

	public void dlAutomaticUpdateSet(Object value) {
		put("dlAutomaticUpdate", value);
	}

	public boolean dlEmailConfirmationGet() {
		return booleanValue("dlEmailConfirmation", false);
	}

	public void dlEmailConfirmationSet(Object value) {
		put("dlEmailConfirmation", value);
	}

	public String dlHourAmPmGet() {
		return value("dlHourAmPm", "");
	}

	public void dlHourAmPmSet(Object value) {
		put("dlHourAmPm", value);
	}

	public int dlHourGet() {
		return intValue("dlHour", 0);
	}

	public void dlHourSet(Object value) {
		put("dlHour", value);
	}

	public String emailAddressAdministratorToGet() {
		return value("emailAddressAdministratorTo", "");
	}

	public void emailAddressAdministratorToSet(Object value) {
		put("emailAddressAdministratorTo", value);
	}

	public String emailAddressFromGet() {
		return value("emailAddressFrom", "");
	}

	public void emailAddressFromSet(Object value) {
		put("emailAddressFrom", value);
	}

	/** The mail password in clear (it is stored encrypted). */
	public String emailPasswordGet() {
		return getEmailPassword();
	}

	public void emailPasswordSet(Object value) {
		put("emailPassword", value);
	}

	public String emailServerGet() {
		return value("emailServer", "");
	}

	public boolean emailServerNameGet() {
		return booleanValue("emailServerName", false);
	}

	public void emailServerNameSet(Object value) {
		put("emailServerName", value);
	}

	public int emailServerPortGet() {
		return intValue("emailServerPort", 0);
	}

	public void emailServerPortSet(Object value) {
		put("emailServerPort", value);
	}

	public void emailServerSet(Object value) {
		put("emailServer", value);
	}

	public void emailSslSet(Object value) {
		put("emailSsl", value);
	}

	/**
	 * Sends a test e-mail to the given address through the given server; LOG_LEVEL tells the
	 * outcome and emailTestErrorGet() the error. With alias the sender is the one of the other
	 * mails (getEmailFromRecipient), else the recipient itself.
	 */
	public void sendTestEmail(String to, String server, String port, boolean alias, String user, String password, boolean ssl) {
		try {
			unnamed.MailSender.send(server, port, alias ? getEmailFromRecipient() : to, user, password, to,
					"Test e-mail", "This is a test e-mail from " + productInfo.getProductName() + ".", null);
			put("emailTestError", "");
			LOG_LEVEL = 1;
		} catch (unnamed.EmailException.MailException e) {
			put("emailTestError", e.getMessage());
			LOG_LEVEL = 0;
		}
	}

	/** Loads the URL lists of every plugin: starts them the first time, else reloads them. */
	public void loadList(Integer serverId) {
		if (unnamed.PluginRegistry.getInstance().iteratePlugins().hasNext()) {
			wc.utils.list.listhackInterface.getInstance().reloadList();
		} else {
			wc.utils.list.listhackInterface.getInstance().startup();
		}
	}

	public String emailTestErrorGet() {
		return value("emailTestError", "");
	}

	public String emailUsernameGet() {
		return getEmailLogin();
	}

	public void emailUsernameSet(Object value) {
		put("emailUsername", value);
	}

	public void ftpBoundAddressSet(Object value) {
		put("ftpBoundAddress", value);
	}

	public void ftpLoginSet(Object value) {
		put("ftpLogin", value);
	}

	public void ftpPasswordSet(Object value) {
		put("ftpPassword", value);
	}

	public void ftpServerSet(Object value) {
		put("ftpServer", value);
	}

	public int getAdminPort() {
		return intValue("otherwiseHour", -1);
	}

	/** The import storage location, as the array sends it. */
	public String getArchiveMode() {
		return value("importStorageLocation", "");
	}

	public int getBackupHour() {
		return intValue("backupHour", 0);
	}

	public String getBlockedMessageFile() {
		return value("blockedMessageFile", "");
	}

	public int getCacheDays() {
		return intValue("expiration", 0);
	}

	public String getCacheDirectory() {
		return value("storageDirectory", "");
	}

	public String getDefaultLogPath() {
		return value("defaultLogPath", "");
	}

	public String getDeleteConstraint() {
		return getImportDataDeleteConstraint();
	}

	public int getFilterAction() {
		return intValue("loggingSetting", 0);
	}

	public String getHostDescription() {
		return value("memorySetting", "");
	}

	public int getHttpPort() {
		return intValue("httpPort", 0);
	}

	public int getHttpsPort() {
		return intValue("ftpBoundPort", 0);
	}

	public String getImportDataDeleteConstraint() {
		return value("importDataDeleteConstraint", "");
	}

	public int getImportDeleteScheduleTime() {
		return intValue("importDataDeleteTime", -1);
	}

	public int getImportScheduleTime() {
		return intValue("importDataTime", -1);
	}

	/** The report language, as the report settings keep it. */
	public String getLanguage() {
		return CfsData.reportStore.getValueOrDefault("language", ReportConstants.getDefaultLanguage());
	}

	/** The internal server address of interactive reports. */
	public String getInternalServer() {
		return value("internalServer", "");
	}

	/** The external server name of interactive reports, "" when the detected address is used. */
	public String getLastWarning() {
		return value("externalServer", "");
	}

	/** The visit filter threshold, -1 when the visit filter is off. */
	public long getLastSeenTime() {
		try {
			return Long.parseLong(value("visitFilterThreshold", "-1").trim());
		} catch (NumberFormatException e) {
			return -1L;
		}
	}

	public boolean hasLastSeenTime() {
		return getLastSeenTime() != -1L;
	}

	public void setLastSeenTime(long threshold) {
		put("visitFilterThreshold", threshold);
	}

	public boolean getLicenseValid() {
		return booleanValue("useHttpProxy", false);
	}

	public int getListStatusLevel() {
		return listStatusGet();
	}

	public String getListUpdateAmPm() {
		return value("dlHourAmPm", "");
	}

	public String getListUpdateHour() {
		return value("dlHour", "0");
	}

	public String getListhackValue() {
		return value("listhackValue", "");
	}

	public int getLogBatchSize() {
		return intValue("threadLimit", 0);
	}

	public int getLogFileStatusLevel() {
		return intValue("logFileStatusLevel", 0);
	}

	public int getLogFlushSeconds() {
		return intValue("cleanupInterval", 0);
	}

	public String getLogFormat() {
		return value("ftpPassword", "");
	}

	public String getLogLevel() {
		return value("ftpLogin", "");
	}

	public int getLogMaxWidth() {
		return intValue("selectorLimit", 0);
	}


	public String getLoggerFirewall() {
		return value("loggerRemote", "false");
	}


	public String getLoggerWeb() {
		return value("loggerEnabled", "false");
	}

	/** The custom category limit, which the post-install writes. */
	public int getPageSize() {
		return intValue("CUSTOM_CATEGORY_LIMIT", 0);
	}

	public String getProxyChain() {
		return value("sapProxyChainHost", "");
	}

	public int getProxyChainPort() {
		return intValue("sapProxyChainPort", 0);
	}

	public String getProxyDomain() {
		return value("httpProxyDomain", "");
	}

	public String getProxyHost() {
		return value("httpProxyHost", "");
	}

	public String getProxyMode() {
		return value("ftpServer", "");
	}

	public String getProxyPassword() {
		return value("httpProxyPassword", "");
	}

	public int getProxyPort() {
		return intValue("httpProxyPort", 0);
	}

	public String getProxyUser() {
		return value("httpProxyUsername", "");
	}

	public int getReceiveTimeout() {
		return intValue("receiveTimeout", 0);
	}

	/** The folder of the restore points, as the console sets it. */
	public String getRestoreDirectory() {
		return restorePathGet();
	}

	public int getSendTimeout() {
		return intValue("sendTimeout", 0);
	}

	public String getSmtpHost() {
		return value("ftpBoundAddress", "");
	}

	public String getStandardListFile() {
		return urlListFilenameGet();
	}

	/** How often the remote logger is watched. */
	public String getStartupMode() {
		return value("loggerRemoteMonitorFreq", "");
	}

	public String getSupplementalListFile() {
		return value("supplementalListFile", "");
	}

	public int getWebPort() {
		return consolePort();
	}

	public boolean hasOtherwiseReports() {
		return isOtherwiseEnabled();
	}

	public void httpProxyDomainSet(Object value) {
		put("httpProxyDomain", value);
	}

	public void httpProxyHostSet(Object value) {
		put("httpProxyHost", value);
	}

	public void httpProxyPasswordSet(Object value) {
		put("httpProxyPassword", value);
	}

	public void httpProxyPortSet(Object value) {
		put("httpProxyPort", value);
	}

	public void httpProxyUsernameSet(Object value) {
		put("httpProxyUsername", value);
	}

	public void importDataAllSet(Object value) {
		put("importDataAll", value);
	}

	public void importDataDeleteConstraintSet(Object value) {
		put("importDataDeleteConstraint", value);
	}

	public void importDataDeleteTimeSet(Object value) {
		put("importDataDeleteTime", value);
	}

	public void importDataTimeSet(Object value) {
		put("importDataTime", value);
	}

	public void importStorageLocationSet(Object value) {
		put("importStorageLocation", value);
	}

	public boolean isAuthEnabled() {
		return booleanValue("sapProxyChain", false);
	}

	public boolean isAuthRequired() {
		return booleanValue("sapProxyChain", false);
	}

	public boolean isAutoListDownloadEnabled() {
		return booleanValue("dlAutomaticUpdate", false);
	}

	public boolean isAutoStopEnabled() {
		return booleanValue("useBulk", false);
	}

	/** The visit filter on a user's repeated URL, which the post-install writes. */
	public boolean isDedupSameUrl() {
		return booleanValue("VISIT_FILTER_SAME_URL", false);
	}

	/** The visit filter on the time between two visits of a user (getDedupSeconds); every hit passes when it is off. */
	public VisitFilter getFirstVisitPopulator() {
		return getDedupSeconds() > 0L ? new DurationVisitFilter(getDedupSeconds() * 1000L) : event -> true;
	}

	/** The visit filter on a user's repeated URL (dedupSameUrl); every hit passes when it is off. */
	public VisitFilter getLastVisitPopulator() {
		return isDedupSameUrl() ? new RepeatingUrlVisitFilter() : event -> true;
	}

	/** The shift of imported record times, in milliseconds: the timezoneAdjust setting in hours. */
	public long getImportOptions() {
		return intValue("timezoneAdjust", 0) * 3600000L;
	}

	public boolean isEncryptionRequired() {
		return booleanValue("passwordRequired", false);
	}

	public boolean isLicensePaidSafe() {
		return booleanValue("useHttpProxyForArrays", false);
	}

	public boolean isLicenseValidSafe() {
		return booleanValue("useHttpProxy", false);
	}

	public boolean isLogColorized() {
		return booleanValue("sapMultipleSelectors", false);
	}

	public boolean isLoggingDisabled() {
		return booleanValue("loggingDisabled", false);
	}

	/** The logger receives the proxies' records into its log folder: mode 1, turned on (a proxy logging locally has no port). */
	public boolean isRemoteReceiverEnabled() {
		return intValue("loggerMode", 0) == 1 && getLastErrorCode() > -1;
	}

	/** True while this server's filter runs: the product filters and its proxy listens. */
	public boolean isReportingActive() {
		return productInfo.hasProxy() && !wc.proxy.proxyThreads.getInstance().getOpenPorts().isEmpty();
	}

	public boolean isRestartOnFailure() {
		return booleanValue("useLinking", false);
	}

	public boolean isRunModeSingle() {
		return isSingleRunMode();
	}

	public boolean isServerInErrorCondition() {
		return booleanValue("serverInErrorCondition", false);
	}

	public boolean isServerInWarningCondition() {
		return booleanValue("serverInWarningCondition", false);
	}

	/** True when the console answers on HTTPS: HTTPS is on and HTTP off (see consolePort). */
	public boolean isSslEnabled() {
		unnamed.RelayPortConfig ports = productInfo.getInterfaceConfiguration();
		return ports.isInbound() && !ports.isOutbound();
	}

	public boolean isTrialMode() {
		return booleanValue("importDataAll", false);
	}

	public void ldapAutoSet(Object value) {
		put("ldapAuto", value);
	}

	public void ldapTimeSet(Object value) {
		put("ldapTime", value);
	}

	/** The directory import's automatic setting, sent to secondaries as ldapAuto. */
	public String getEncryptionLabel() {
		return value("ldapAuto", "");
	}

	/** Whether the directory import runs automatically (ldapAuto). */
	public boolean isEncryptionEnabled() {
		return booleanValue("ldapAuto", false);
	}

	/** The hour of the directory import (ldapTime), -1 when none is set. */
	public int getEncryptionLevel() {
		return intValue("ldapTime", -1);
	}

	/** The page shown when a request is blocked: a file of this server or an http:// address. */
	public String filterBlockingMessageFileGet() {
		return blockMessagePathGet();
	}

	public String loggerRemoteGet() {
		return value("loggerRemote", "");
	}

	public void loggerRemoteMonitorFreqSet(Object value) {
		put("loggerRemoteMonitorFreq", value);
	}

	/** True when the remote logger is watched (loggerRemoteMonitor). */
	public boolean remoteLoggerEnabledGet() {
		return booleanValue("loggerRemoteMonitor", false);
	}

	public void loggerRemoteMonitorSet(Object value) {
		put("loggerRemoteMonitor", value);
	}

	public void memorySettingSet(Object value) {
		put("memorySetting", value);
	}

	public String organizationNameGet() {
		return value("organizationName", "");
	}

	public void organizationNameSet(Object value) {
		put("organizationName", value);
	}

	public void otherwiseDaySet(Object value) {
		put("otherwiseDay", value);
	}

	public void otherwiseEmailSet(Object value) {
		put("otherwiseEmail", value);
	}

	public void otherwiseEnabledSet(Object value) {
		put("otherwiseEnabled", value);
	}

	public void otherwiseHourSet(Object value) {
		put("otherwiseHour", value);
	}

	public String productDownloadParamGet() {
		return value("productDownloadParam", "");
	}

	public String restorePasswordGet() {
		return value("restorePassword", "");
	}

	public void restorePasswordSet(Object value) {
		put("restorePassword", value);
	}

	public String restorePathGet() {
		return value("restorePath", "");
	}

	public void restorePathSet(Object value) {
		put("restorePath", value);
	}

	public String restoreRemotePathGet() {
		return value("restoreRemotePath", "");
	}

	public void restoreRemotePathSet(Object value) {
		put("restoreRemotePath", value);
	}

	public String restoreUsernameGet() {
		return value("restoreUsername", "");
	}

	public void restoreUsernameSet(Object value) {
		put("restoreUsername", value);
	}

	public void sapDnsDomainNameSet(Object value) {
		put("sapDnsDomainName", value);
	}

	public void sapDnsHostNameSet(Object value) {
		put("sapDnsHostName", value);
	}

	public void sapDomainNameSet(Object value) {
		put("sapDomainName", value);
	}

	public void sapLoginNamesSet(Object value) {
		put("sapLoginNames", value);
	}

	public void sapMultipleSelectorsSet(Object value) {
		put("sapMultipleSelectors", value);
	}

	public void sapProxyChainHostSet(Object value) {
		put("sapProxyChainHost", value);
	}

	public void sapProxyChainPortSet(Object value) {
		put("sapProxyChainPort", value);
	}

	public void sapProxyChainSet(Object value) {
		put("sapProxyChain", value);
	}

	public void sapServerNameSet(Object value) {
		put("sapServerName", value);
	}

	public void serialNumberSet(Object value) {
		put("serialNumber", value);
	}

	/** The server's alias, which mail subjects carry. */
	public String serverNameGet() {
		return aliasNameGet();
	}

	public String serverStatusShortGet() {
		return value("serverStatusShort", "");
	}


	public void setBlockedMessageFile(Object value) {
		put("blockedMessageFile", value);
	}

	public void setCleanupInterval(Object value) {
		put("cleanupInterval", value);
	}


	public void setEmailAddressFrom(Object value) {
		put("emailAddressFrom", value);
	}

	public void setEmailPassword(Object value) {
		put("emailPassword", value);
	}

	public void setEmailSsl(Object value) {
		put("emailSsl", value);
	}

	public void setEmailUsername(Object value) {
		put("emailUsername", value);
	}

	public void setExpiration(Object value) {
		put("expiration", value);
	}

	public void setExternalServer(Object value) {
		put("externalServer", value);
	}

	public void setFtpBoundPort(Object value) {
		put("ftpBoundPort", value);
	}


	public void setImportAll(Object value) {
		put("importAll", value);
	}

	public void setImportingDashboard(Object value) {
		put("importingDashboard", value);
	}

	public void setInteractiveReportPasswordRequired(Object value) {
		put("interactiveReportPasswordRequired", value);
	}

	public void setInternalServer(Object value) {
		put("internalServer", value);
	}

	/** Sets the report language in the report settings; true when it is stored, none leaves it. */
	public boolean setLanguage(Object value) {
		if (value == null) {
			return false;
		}
		CfsData.reportStore.setValue("language", String.valueOf(value));
		return true;
	}


	public void setLogOutputPath(Object value) {
		put("logOutputPath", value);
	}


	public void setLoggingSetting(Object value) {
		put("loggingSetting", value);
	}

	public void setOtherwiseDay(Object value) {
		put("otherwiseDay", value);
	}

	public void setOtherwiseEnabled(Object value) {
		put("otherwiseEnabled", value);
	}

	public void setOtherwiseHour(Object value) {
		put("otherwiseHour", value);
	}

	public void setPasswordRequired(Object value) {
		put("passwordRequired", value);
	}


	public void setSapCommunicationPort(Object value) {
		put("sapCommunicationPort", value);
	}

	public void setSelectorLimit(Object value) {
		put("selectorLimit", value);
	}

	public void setStorageDirectory(Object value) {
		put("storageDirectory", value);
	}

	public void setThreadLimit(Object value) {
		put("threadLimit", value);
	}

	public void setTimezoneAdjust(Object value) {
		put("timezoneAdjust", value);
	}

	public void setUseBulk(Object value) {
		put("useBulk", value);
	}

	public void setUseLinking(Object value) {
		put("useLinking", value);
	}

	public void setVisitFilterState(Object value) {
		put("visitFilterState", value);
	}

	public String supplementalUrlListFilenameGet() {
		return value("supplementalUrlListFilename", "");
	}

	/** The file of the standard URL list (the list plugin's, where the console sets it). */
	public String urlListFilenameGet() {
		wc.utils.list.pluginCfgData plugin = wc.utils.list.listhackInterface.getInstance().getPluginCfg();
		return plugin == null ? "" : plugin.listFilenameGet();
	}

	public int urlListStatusGet() {
		return listStatusGet();
	}

	public void useHttpProxyForArraysSet(Object value) {
		put("useHttpProxyForArrays", value);
	}

	public void useHttpProxySet(Object value) {
		put("useHttpProxy", value);
	}

	/** The console port; with the address it names this server in the array. */
	public int listenPortGet() {
		return consolePort();
	}

	/** Milliseconds an array member has to accept a connection. */
	public int getQueueLimit() {
		return intValue("queueLimit", 10000);
	}

	/** Milliseconds an array member has to answer a message. */
	public int getQueueTimeout() {
		return intValue("queueTimeout", 30000);
	}

	/** How product updates are downloaded: "HTTP" or "FTP". */
	public String getRetentionDays25y() {
		return value("updateProtocol", "HTTP");
	}

	/** The folder of the protocol analyzer's logs. */
	public String getProtocolAnalyzerLogfile() {
		return value("protocolAnalyzerLogfile", utilProductPaths.createLogPath("protocol"));
	}

	public ArraySettings messengerSettingsGet() {
		return new ArraySettings();
	}

	public ArraySettings getArraySettings() {
		return new ArraySettings();
	}

	/** How the messenger reaches the other members of the array. */
	public final class ArraySettings {
		/** True when array messages go through the HTTP proxy. */
		public boolean getValue() {
			return booleanValue("useHttpProxyForArrays", false);
		}

		public boolean threadSettingGet() {
			return getValue();
		}

		public boolean timeoutGet() {
			return getValue();
		}
	}
}
