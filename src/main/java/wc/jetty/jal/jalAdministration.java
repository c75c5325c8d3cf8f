/*
 * Backs the administration screens. It reads and writes product configuration through the shared
 * cfsCfgMaster: license, email, download and proxy settings, memory, scheduled reports and restore
 * locations. Changes are saved with putConfiguration and, when this server has secondaries, pushed
 * to them through ArrayCommSender. Long-running work (product update download, download settings
 * test, memory restart, restore) is wrapped in jobs and handed to jobQueue; the update and test
 * jobs live in static fields so later status calls can poll them and only one of each runs at a
 * time. Product update checks read a local version.txt, post to the update service and cache the
 * non-internal reply for three hours in static state. Most methods catch Throwable, log it and
 * report failure as a boolean, a JSON string or a session error code instead of throwing.
 */
package wc.jetty.jal;

import java.io.FilePermission;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.ArrayCommSender;
import unnamed.CfsData;
import unnamed.DbConnection;
import unnamed.DbManager;
import unnamed.DownloadSettingsTestJob;
import unnamed.NetworkManager;
import unnamed.NetworkException;
import unnamed.NtlmUtils;
import unnamed.RestorePointManager;
import unnamed.FileDownloader;
import unnamed.MailSender;
import unnamed.RotCipher;
import unnamed.CommandRunner;
import unnamed.FileSystemUtils;
import unnamed.CipherKey;
import unnamed.DateUtil;
import unnamed.LicenseIdFormatter;
import unnamed.LicenseChecker;
import unnamed.MemoryOptions;
import unnamed.JavaInfo;
import unnamed.IntParser;
import unnamed.PlatformUtil;
import unnamed.ProductVersion;
import unnamed.LicenseManager;
import unnamed.MemoryRestartJob;
import unnamed.ProductUpdateJob;
import unnamed.RestoreJob;
import unnamed.DeviceAddress;

import wc.cf.server.cfsCfgMaster;
import wc.jetty.jal.cloud.SystemInfo;
import wc.jetty.jal.cloud.TimeZones;
import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;
import wc.utils.list.listhackInterface;
import wc.utils.list.pluginCfgData;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.network.networkExecuter;
import wc.utils.utilBase64;
import wc.utils.utilProductPaths;
import wc.utils.utilShutdown;
import wc.utils.xml.xmlLogfiles;

public class jalAdministration {

    // Class name used in log messages
    private static final String CURRENT_CLASS_NAME = "jalAdministration";

    /**
     * Captured once by the constructor from CfsData.cfsConfig, so instance methods keep using that
     * object even if the static is later replaced, while cfgGet and the activation-key checks read
     * the static on every call.
     */
    private cfsCfgMaster cfg = null;

    private CfsData data = null;

    /**
     * Fixed mount point for a remote restore share; a restore path equal to this value is how the
     * restore methods below tell a remote setup from a local one.
     */
    private final String REMOTE_RESTORE_PATH = "/mnt/restore";

    /**
     * Static so every instance sees the same update job; updateProductNow creates a new one only
     * when this is null or finished, and getProductUpdateLive reports on whatever it holds.
     */
    private static ProductUpdateJob updateJob = null;
    /**
     * Shared the same way by testDownloadSettings and checkDownloadSettingsTest; it stays set
     * after the job ends so its result can still be read.
     */
    private static DownloadSettingsTestJob downloadTestJob = null;

    // Live Checking related local vars
    private static final Duration CACHE_TIMEOUT = Duration.ofHours(3);
    /**
     * Starts at Instant.MIN so the first non-internal update check always finds the cache expired
     * and fetches.
     */
    private static Instant lastUpdateTime = Instant.MIN;
    /**
     * Raw base64 reply text from the last non-internal fetch; it is decoded again on every use
     * rather than stored parsed.
     */
    private static String liveUpdateInfo;

    public jalAdministration() {
        cfg = CfsData.cfsConfig;
    }

    /**
     * Maps a UI setting key to its current value, reading CfsData.cfsConfig fresh each call. Keys
     * are matched case-sensitively and the first matching branch wins. An unknown key, or a
     * plugin-backed key when no plugin config is loaded, leaves the result null, so callers must
     * handle null.
     */
    public static final Object cfgGet(String key) {

        // Retrieving configuration setting based on key
        Object savedObject = null;

        cfsCfgMaster cfgStatic = CfsData.cfsConfig;

        if (key.equals("orgname")) { // organization name
            // The organization name comes from ServiceLocator customer data under the null device
            // address, not from the config object.
            savedObject = ServiceLocator.getDataValue(DeviceAddress.getNullAddress(), ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME");
        } else if (key.equals("alias")) { // alias name
            savedObject = cfgStatic.aliasNameGet();
        } else if (key.equals("serial")) { // serial number
            savedObject = cfgStatic.serialNumberGet();
        } else if (key.equals("key")) { // key number
            savedObject = cfgStatic.currentKeyGet();
        } else if (key.equals("activationKeyStatusShort")) {
            savedObject = cfsCfgMaster.productInfo.getLicenseInfo().getDaysRemaining();
        } else if (key.equals("adminEmailFrom")) { // admin 'from'
            savedObject = cfgStatic.emailAddressFromGet();
        } else if (key.equals("adminEmail")) { // admin email
            savedObject = cfgStatic.emailAddressAdministratorToGet();
        } else if (key.equals("emailServer")) { // email server
            savedObject = cfgStatic.emailServerGet();
        } else if (key.equals("emailAlias")) { // email alias
            savedObject = cfgStatic.emailServerNameGet();
        } else if (key.equals("emailPort")) { // email port
            savedObject = cfgStatic.emailServerPortGet();
        } else if (key.equals("emailSsl")) { // email ssl
            savedObject = cfgStatic.isEmailSecure();
        } else if (key.equals("emailUsername")) { // email username
            savedObject = cfgStatic.emailUsernameGet();
        } else if (key.equals("emailPassword")) { // email password
            savedObject = cfgStatic.emailPasswordGet();
        } else if (key.equals("memorySetting")) { // memory setting
            savedObject = cfgStatic.getHostDescription();
        } else if (key.equals("useHttpProxy")) {
            savedObject = cfgStatic.isLicenseValidSafe();
        } else if (key.equals("useHttpProxyForArrays")) {
            savedObject = cfgStatic.isLicensePaidSafe();
        } else if (key.equals("httpProxyHost")) {
            savedObject = cfgStatic.getProxyHost();
        } else if (key.equals("httpProxyPort")) {
            savedObject = cfgStatic.getProxyPort();
        } else if (key.equals("httpProxyDomain")) {
            savedObject = cfgStatic.getProxyDomain();
        } else if (key.equals("httpProxyUsername")) {
            savedObject = cfgStatic.getProxyUser();
        } else if (key.equals("httpUrl")) {
            // With no plugin config loaded this branch leaves the value null rather than throwing.
            pluginCfgData plugin = listhackInterface.getInstance().getPluginCfg();
            if (plugin != null) {
                savedObject = plugin.remoteUrlGet();
            }
        } else if (key.equals("isAsia")) {
            pluginCfgData plugin = listhackInterface.getInstance().getPluginCfg();
            // The null check short-circuits, so a missing plugin reports false instead of
            // throwing.
            savedObject = (plugin != null && plugin.pluginGet().isAsia());
        } else if (key.equals("ftpServer")) {
            savedObject = cfgStatic.getProxyMode();
        } else if (key.equals("ftpLogin")) {
            savedObject = cfgStatic.getLogLevel();
        } else if (key.equals("ftpPassword")) {
            savedObject = cfgStatic.getLogFormat();
        } else if (key.equals("ftpUrl")) {
            pluginCfgData plugin = listhackInterface.getInstance().getPluginCfg();
            if (plugin != null) {
                savedObject = plugin.remoteFtpGet();
            }
        } else if (key.equals("ftpBoundAddress")) {
            savedObject = cfgStatic.getSmtpHost();
        } else if (key.equals("ftpBoundPort")) {
            // The text "7996" is passed as the fallback to IntParser.validOrDefault for when the
            // stored port is not usable.
            savedObject = IntParser.validOrDefault("7996", cfgStatic.getHttpsPort());
        } else if (key.equals("automaticupdate")) {
            // These download-schedule keys come back as strings ("true"/"false", and an hour of 9
            // as "9"), unlike most other keys which return the raw typed value.
            savedObject = cfgStatic.dlAutomaticUpdateGet() ? "true" : "false";
        } else if (key.equals("automaticupdatehour")) {
            savedObject = "" + cfgStatic.dlHourGet();
        } else if (key.equals("automaticupdateampm")) {
            // Dots are stripped, so a stored value such as p.m. is returned as pm.
            savedObject = cfgStatic.dlHourAmPmGet().replace(".", "");
        } else if (key.equals("automaticupdateconfirmationemail")) {
            savedObject = "" + cfgStatic.dlEmailConfirmationGet();
        } else if (key.equals("emailready")) {
            // True only when neither the server nor the administrator address still equals the
            // MailSender defaults, the same two values testEmailValues rejects with email_005 and
            // email_006.
            savedObject = !cfgStatic.emailServerGet().equals(MailSender.mailServer) && !cfgStatic.emailAddressAdministratorToGet().equals(MailSender.mailAddress);
        } else if (key.equals("otherwiseenabled")) {
            savedObject = cfgStatic.isOtherwiseEnabled();
        } else if (key.equals("otherwiseemail")) {
            savedObject = cfgStatic.getOtherwiseEmail();
        } else if (key.equals("otherwiseday")) {
            savedObject = cfgStatic.getOtherwiseDay();
            if (savedObject.equals("")) {
                // An empty stored day is replaced by DateUtil.defaultDayOfWeek so the UI always
                // receives a day.
                savedObject = DateUtil.defaultDayOfWeek();
            }
        } else if (key.equals("otherwisehour")) {
            if (cfgStatic.getAdminPort() != -1) {
                savedObject = cfgStatic.getAdminPort();
            } else {
                savedObject = new Random(System.currentTimeMillis()).nextInt(24);
            }
        } else if (key.equals("urlliststatusmessage")) {
            cfgStatic.urlListStatusGet();
            savedObject = cfsCfgMaster.profilerFile;
        } else if (key.equals("urlliststatus")) {
            // Status 1, 2 and 3 map to ok, warning and error; any other status leaves the value
            // null.
            int listStatus = cfgStatic.urlListStatusGet();
            if (listStatus == 1) {
                savedObject = "ok";
            } else if (listStatus == 2) {
                savedObject = "warning";
            } else if (listStatus == 3) {
                savedObject = "error";
            }
        } else if (key.equals("urllistfilename")) {
            savedObject = cfgStatic.urlListFilenameGet();
        } else if (key.equals("supplementalurllistfilename") || key.equals("supplementalurllistfilename")) {
            savedObject = cfgStatic.supplementalUrlListFilenameGet();
        } else if (key.equals("typeofcategorization")) {
            savedObject = cfgStatic.getListhackValue();
        } else if (key.equals("loggerRemoteMonitor")) {
            savedObject = cfgStatic.remoteLoggerEnabledGet();
        } else if (key.equals("loggerRemoteMonitorFreq")) {
            savedObject = cfgStatic.getStartupMode();
        }

        return savedObject;
    }

    /**
     * Applies only the keys present with non-null values, then saves once with
     * putConfiguration(3); absent keys keep their stored values. A failed save sets session error
     * cfg_001, a successful one sends the update settings to any secondaries. An exception,
     * including a rejected list filename, skips the save and returns false, though setters that
     * already ran have changed the in-memory config; no session error code is set on that path.
     */
    public final boolean cfgSet(HashMap<String, String> data) {
        String currentMethod = "cfgSet";

        // Returning result
        boolean success = false;

        try {
            if (data.get("automaticupdate") != null) {
                cfg.dlAutomaticUpdateSet(data.get("automaticupdate"));
            }
            if (data.get("automaticupdatehour") != null) {
                cfg.dlHourSet(data.get("automaticupdatehour"));
            }
            if (data.get("automaticupdateampm") != null) {
                cfg.dlHourAmPmSet(data.get("automaticupdateampm"));
            }
            if (data.get("automaticupdateconfirmationemail") != null) {
                cfg.dlEmailConfirmationSet(data.get("automaticupdateconfirmationemail"));
            }

            // List management
            if (data.get("urllistfilename") != null) {

                String t_listFileName = data.get("urllistfilename");
                // The path validator runs before the plugin filename is touched, so a rejected
                // path throws here and leaves the list filename and loaded plugins as they were.
                if (!cfsCfgMaster.productInfo.getPathValidator().test(t_listFileName)) {
                    throw new IllegalArgumentException(String.format("Path %s not allowed.", t_listFileName));
                }
                listhackInterface.getInstance().getPluginCfg().listFilenameSet(data.get("urllistfilename"));
                // Plugins are reloaded right after the filename change so the new list file takes
                // effect before the save.
                listhackInterface.getInstance().reloadPlugins();
            }
            // Remote logger monitor management
            if (data.get("loggerRemoteMonitor") != null) {
                cfg.loggerRemoteMonitorSet(data.get("loggerRemoteMonitor"));
            }
            if (data.get("loggerRemoteMonitorFreq") != null) {
                cfg.loggerRemoteMonitorFreqSet(data.get("loggerRemoteMonitorFreq"));
            }
            // Stop or restart is chosen after both values are stored, from the resulting enabled
            // flag, so submitting only a new frequency still restarts an enabled monitor.
            if (data.get("loggerRemoteMonitor") != null || data.get("loggerRemoteMonitorFreq") != null) {
                if (!cfg.remoteLoggerEnabledGet()) {
                    NetworkManager.getInstance().getNetwork().netexecGet().executeRemoteLoggerMonitorStop();
                } else {
                    NetworkManager.getInstance().getNetwork().netexecGet().executeRemoteLoggerMonitorRestart();
                }
            }

            // Saving configuration
            success = cfg.putConfiguration(3);
            if (!success) {
                jalCommon.setErrorCode(data.get("session"), "cfg_001");
            } else {
                // Send over client update settings
                if (array.getInstance().hasSecondaries()) {
                    // Reached only after a successful save, so secondaries are not sent settings
                    // this server failed to persist.
                    new ArrayCommSender().sendUpdateSettings(array.getInstance().arraysCommGet());
                }
            }
        } catch (Throwable t) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: settings was not applied properly.");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, currentMethod, t);
            }
        }

        return (success);
    }

    public static final boolean isActivationKeyError() {
        return CfsData.cfsConfig.activationKeyStatusGet() == 3;
    }

    public static final boolean isActivationKeyWarning() {
        return CfsData.cfsConfig.activationKeyStatusGet() == 2;
    }

    // This method handles all of the Alias information under the License tab
    public final boolean setLicense(HashMap<String, String> data) {
        // On a secondary only the alias is stored and saved; organization, serial and key are
        // ignored and nothing is broadcast. On a primary all four are stored, the product license
        // key is refreshed, the config saved, O365 log files reinitialized and the license
        // settings sent to secondaries. The License Expiration health check runs in finally, so it
        // fires after every outcome including exceptions.
        String currentMethod = "setLicense";

        // Returning result
        boolean success = false;

        // Capture the current state of the key
        boolean wasKeyed = cfsCfgMaster.productInfo.getLicenseInfo().isKeyed();

        try {

            if (array.getInstance().isSecondary()) {
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(CURRENT_CLASS_NAME, "setLicense(setAliasName)", "Setting secondary alias name to (" + data.get("alias") + ")");
                }
                cfg.aliasNameSet(data.get("alias"));
                success = cfg.putConfiguration(3);
            } else {
                ServiceLocator.setDataValue(DeviceAddress.fourSerial, ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME", data.get("orgname"));
                cfg.aliasNameSet(data.get("alias"));
                cfg.serialNumberSet(data.get("serial"));
                cfg.currentKeySet(data.get("key"));
                // setting the local product info based on the configuration object
                cfsCfgMaster.productInfo.licenseKeySet(cfg.serialNumberGet(), cfg.currentKeyGet());
                // Saving configuration
                success = cfg.putConfiguration(3);

                // If appliance, let's see whether the sniffer needs to be restarted
                if (cfsCfgMaster.productInfo.isAppliance()) {
                    // Try to restart the sniffer if the key has been applied for the first time
                    try {
                        boolean isKeyed = cfsCfgMaster.productInfo.getLicenseInfo().isKeyed();

                        // If state changed, as a result of key application, let's restart sniffer
                        if (!wasKeyed && isKeyed) {
                            NetworkManager.getInstance().getNetwork().netexecGet().executeSnifferRestart();
                        }
                    } catch (Exception e) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, currentMethod, e);
                        }
                    }
                }

                // Reinitialize the Office 365 log files with the new configuration
                cfsCfgMaster.xmgr.getXmlLogfiles().stream().filter(xmlLogfiles::isO365).forEach(l -> l.init(cfg));

                if (!success) {
                    jalCommon.setErrorCode(data.get("session"), "cfg_001");
                }

                // Sent whenever this primary has secondaries, after the save attempt.
                if (array.getInstance().hasSecondaries()) {
                    new ArrayCommSender().sendLicenseSettings(array.getInstance().arraysCommGet());
                }
            }
        } catch (Throwable t) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: License settings was not applied properly.");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, currentMethod, t);
            }
            // The session error code becomes the exception's class name, distinguishing unexpected
            // failures from cfg_001.
            jalCommon.setErrorCode(data.get("session"), t.getClass().getName());
        } finally {
            ServiceLocator.getHealthManager().checkModule("License Expiration");
        }

        return (success);
    }

    // This method handles all of the email information under the Email tab
    public final String setEmail(HashMap<String, String> data) {
        // Validates the submitted values with testEmailValues first; when validation fails, the
        // validator's JSON (result false plus a message code) is returned and nothing is stored.
        // When it passes, the email fields are stored, the password encrypted, the config saved,
        // and result and message reflect the save. The return is always JSON text; an exception
        // leaves it as built so far, often an empty object.
        String currentMethod = "setEmail";

        JSONObject json = new JSONObject();

        try {
            JSONObject emailJson = new JSONObject();

            // Copying the map into a JSONObject lets one validator serve both this form and the
            // JSON text that testEmail receives.
            for (Map.Entry<String, String> e : data.entrySet()) {
                emailJson.put(e.getKey(), e.getValue());
            }

            JSONObject testJson = testEmailValues(emailJson);

            if (!testJson.getBoolean("result")) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, "testEmail", "ERROR: Email Test Values failed (" + testJson.getString("message") + ")");
                }
                json = testJson;
            } else {

                cfg.emailAddressAdministratorToSet(data.get("adminEmail"));
                cfg.emailServerSet(data.get("emailServer"));
                cfg.emailServerNameSet(data.get("emailAlias"));
                cfg.emailServerPortSet(data.get("emailPort"));
                cfg.emailSslSet(data.get("emailSsl"));

                // add the alias name to the order information             
                if (data.get("alias") != null) {
                    cfg.aliasNameSet(data.get("alias"));
                }

                String value = data.get("emailUsername");
                // A missing username is stored as the text NOT_SET rather than left unchanged, so
                // omitting it replaces any earlier username.
                cfg.emailUsernameSet((value != null) ? value : "NOT_SET");

                value = data.get("emailPassword");
                // The password's default-charset bytes are encrypted with CipherKey and stored as
                // hex through NtlmUtils.toHexString; a missing password is stored as NOT_SET, like
                // the username.
                cfg.emailPasswordSet((value != null) ? NtlmUtils.toHexString(CipherKey.getInstance().encrypt((value).getBytes())) : "NOT_SET");

                // Saving configuration
                if (!cfg.putConfiguration(3)) {
                    json.putOpt("result", false);
                    json.putOpt("message", "cfg_001");
                } else {
                    json.putOpt("result", true);
                }
            }

            // Send over client update settings
            if (array.getInstance().hasSecondaries()) {
                new ArrayCommSender().sendEmailSettings(array.getInstance().arraysCommGet());
            }
        } catch (Throwable t) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Email settings was not applied properly.");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, currentMethod, t);
            }
        }

        return (json.toString());
    }
    public final boolean setEmailFrom(HashMap<String, String> data) {
        // Stores only the sender address and saves; a failed save sets session error cfg_001, and
        // an exception sets the exception's class name instead.
        String currentMethod = "setEmail";

        // Returning result
        boolean success = false;

        try {
            cfg.emailAddressFromSet(data.get("adminEmailFrom"));

            // Saving configuration
            success = cfg.putConfiguration(3);

            if (!success) {
                jalCommon.setErrorCode(data.get("session"), "cfg_001");
            }

        } catch (Throwable t) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Email settings was not applied properly.");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, currentMethod, t);
            }
            jalCommon.setErrorCode(data.get("session"), t.getClass().getName());
        }

        return (success);
    }

    // This method handles testing email information from the Setup Wizard
    public String testEmail(String jsonString) {
        // Parses the JSON text, validates it with testEmailValues and, if valid, sends a test
        // message through cfg.sendTestEmail using the submitted values rather than the stored
        // ones. Nothing is saved here. A malformed JSON string throws at parse time and the method
        // returns an empty JSON object.
        String currentMethod = "testEmail";

        JSONObject json = new JSONObject();

        try {
            JSONObject emailJson = new JSONObject(jsonString);
            JSONObject testJson = testEmailValues(emailJson);

            if (!testJson.getBoolean("result")) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Email Test Values failed (" + testJson.getString("message") + ")");
                }
                json = testJson;
            } else {
                boolean alias = false;
                if (emailJson.has("emailAlias")) {
                    String value = emailJson.getString("emailAlias");
                    // Only the text true, in any letter case, turns alias on; a missing key or any
                    // other text leaves it off.
                    alias = (value.equalsIgnoreCase("true") ? true : false);
                }

                // Blank or missing username and password are passed as null, and emailSsl defaults
                // to false when absent.
                cfg.sendTestEmail(emailJson.getString("adminEmail"),
                        emailJson.getString("emailServer"),
                        emailJson.getString("emailPort"),
                        alias,
                        emailJson.has("emailUsername") && !(emailJson.getString("emailUsername").equals("")) ? emailJson.getString("emailUsername") : null,
                        emailJson.has("emailPassword") && !(emailJson.getString("emailPassword").equals("")) ? emailJson.getString("emailPassword") : null,
                        Boolean.parseBoolean(emailJson.optString("emailSsl", "false")));
                if (cfsCfgMaster.LOG_LEVEL != 1) {
                    String exception = cfg.emailTestErrorGet();
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Email Test failed.");
                    }
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, exception);
                    }
                    json.putOpt("result", false);
                    json.putOpt("message", "email_101");

                    json.put("exception", exception);
                } else {
                    json.putOpt("result", true);
                    json.putOpt("message", "email_100");
                }

            }

            // Added on every path that does not throw, including validation failures, so callers
            // must read result rather than success to learn the outcome.
            json.putOpt("success", "true");
        } catch (Throwable t) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Testing email settings failed.");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, currentMethod, t);
            }
        }

        return json.toString();
    }

    /**
     * Runs its checks in order and reports only the first failure: missing address email_001,
     * missing server email_003, missing port email_004, bad address format email_002, address
     * equal to MailSender.mailAddress email_005, server equal to MailSender.mailServer email_006.
     * With none failing, result stays true and no message is added.
     */
    private JSONObject testEmailValues(JSONObject emailJson) {
        JSONObject json = new JSONObject();

        try {
            json.putOpt("result", true);

            String emailRegEx = "[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?";

            // Format is checked only after presence, so an empty address always yields email_001,
            // never email_002.
            if (!emailJson.has("adminEmail") || emailJson.getString("adminEmail").equals("")) {
                json.putOpt("result", false);
                json.putOpt("message", "email_001");
            } else if (!emailJson.has("emailServer") || emailJson.getString("emailServer").equals("")) {
                json.putOpt("result", false);
                json.putOpt("message", "email_003");
            } else if (!emailJson.has("emailPort") || emailJson.getString("emailPort").equals("")) {
                json.putOpt("result", false);
                json.putOpt("message", "email_004");
            } else if (!emailJson.getString("adminEmail").matches(emailRegEx)) {
                json.putOpt("result", false);
                json.putOpt("message", "email_002");
            } else if (emailJson.getString("adminEmail").equals(MailSender.mailAddress)) {
                json.putOpt("result", false);
                json.putOpt("message", "email_005");
            } else if (emailJson.getString("emailServer").equals(MailSender.mailServer)) {
                json.putOpt("result", false);
                json.putOpt("message", "email_006");
            }
        } catch (Exception e) {
        }

        return json;
    }

    public String setMemory(String value) {
        String currentMethod = "setMemory";

        // Returns JSON with either success true or an error text; a null value, an unchanged value
        // and a failed save each return early with their own error and queue no restart.
        JSONObject result = new JSONObject();

        try {
            // Handle invalid memory setting
            if (value == null) {
                result.put("error", "Invalid memory setting.");
                return result.toString();
            } else if (cfg.getHostDescription().equalsIgnoreCase(value)) {
                result.put("error", "No change in memory setting.");
                return result.toString();
            }

            // Saving memory setting
            cfg.memorySettingSet(value);

            // Saving configuration
            boolean success = cfg.putConfiguration(3);

            if (!success) {
                result.put("error", "Unable to save configuration");
                return result.toString();
            }

            // Queueing the restart job
            MemoryRestartJob job = new MemoryRestartJob(cfsCfgMaster.productInfo);
            jobQueue.getInstance().enqueue(job, true);

            result.put("success", true);
        } catch (Throwable t) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Changing memory settings failed. " + value);
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, currentMethod, t);
            }
            // Double quotes are removed from the exception text so they cannot end the hand-built
            // error string early.
            return "{ \"error\" : \"Exception:" + t.toString().replaceAll("\"", "") + "\" }";
        }

        return result.toString();
    }

    /**
     * Method used to get all possible memory configuration options.
     *
     * @return TreeMap of the memory options
     */
    public TreeMap<Long, String> getMemoryOptions() {
        // Each option value is parsed as a long (0 when unparseable) and used as the key, so
        // entries sort numerically and two values parsing to the same number keep only the later
        // one. The label for the i-th value comes from getOptionSize(i), so the two MemoryOptions
        // lists must be in the same order.
        TreeMap<Long, String> options = new TreeMap<>();

        int index = 0;

        for (String memoryLong : MemoryOptions.getOptionValues()) {
            options.put(IntParser.parseLong(0L, memoryLong), MemoryOptions.formatSize(MemoryOptions.getOptionSize(index++)));
        }

        return options;
    }

    /**
     * Saving the download settings
     *
     * @param data Hashmap where key equals the setting name and value equals
     * the setting value
     * @return boolean status of success of fail
     */
    public boolean setDownloadSettings(HashMap<String, String> data) {
        // Proxy host, port, domain, username and the use-proxy flag are always written, with
        // defaults when a key is absent, so a partial map resets them; the proxy password, FTP
        // fields and both remote URLs change only when present. After reloading plugins and
        // notifying secondaries the config is saved, and if the list was switched a fresh list
        // download runs whose result becomes the return value. Any exception returns false.
        String currentMethod = "setDownloadSettings";

        // Returning flag
        boolean flag = false;

        try {
            // A null plugin config makes the URL reads below throw, which ends in the catch with
            // false.
            pluginCfgData plugin = listhackInterface.getInstance().getPluginCfg();
            // Setting up flag when list is switched
            boolean isListSwitched = false;

            // Switch detection runs only when both URLs are submitted and at least one of them
            // differs from the current value.
            if (data.containsKey("httpUrl") && data.containsKey("ftpUrl")
                    && (!plugin.remoteUrlGet().equals(data.get("httpUrl")) || !plugin.remoteFtpGet().equals(data.get("ftpUrl")))) {
                // indexOf > 0 requires the marker after the first character, which holds anywhere
                // inside a full URL. A switch needs both current URLs to contain one marker and
                // both new URLs the other: current HTTP and FTP both containing standard with new
                // ones both containing asia sets the flag, while changing only one of the two URLs
                // does not.
                if (plugin.remoteUrlGet().indexOf("standard") > 0 && plugin.remoteFtpGet().indexOf("standard") > 0
                        && data.get("httpUrl").indexOf("asia") > 0 && data.get("ftpUrl").indexOf("asia") > 0) {
                    isListSwitched = true;
                    if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(CURRENT_CLASS_NAME, currentMethod, "switching list from standard to asia.)");
                    }
                }
                if (plugin.remoteUrlGet().indexOf("asia") > 0 && plugin.remoteFtpGet().indexOf("asia") > 0
                        && data.get("httpUrl").indexOf("standard") > 0 && data.get("ftpUrl").indexOf("standard") > 0) {
                    isListSwitched = true;
                    if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(CURRENT_CLASS_NAME, currentMethod, "switching list from asia to standard.)");
                    }
                }
            }

            // Saving attribute values to cfgMaster
            cfg.useHttpProxySet(data.containsKey("useHttpProxy") ? data.get("useHttpProxy") : "false");            
            if (data.containsKey("httpUrl")) {
                plugin.remoteUrlSet(data.get("httpUrl"));
            }
            cfg.httpProxyHostSet(data.containsKey("httpProxyHost") ? data.get("httpProxyHost") : "");
            // 8080 is the fallback passed to IntParser.parseInt for a missing or non-numeric port.
            cfg.httpProxyPortSet(IntParser.parseInt(8080, data.get("httpProxyPort")));
            cfg.httpProxyDomainSet(data.containsKey("httpProxyDomain") ? data.get("httpProxyDomain") : "");
            cfg.httpProxyUsernameSet(data.containsKey("httpProxyUsername") ? data.get("httpProxyUsername") : "");

            if (data.containsKey("httpProxyPassword")) {
                cfg.httpProxyPasswordSet(data.get("httpProxyPassword"));
            }
            if (data.containsKey("ftpServer")) {
                cfg.ftpServerSet(data.get("ftpServer"));
            }
            if (data.containsKey("ftpLogin")) {
                cfg.ftpLoginSet(data.get("ftpLogin"));
            }
            if (data.containsKey("ftpPassword")) {
                cfg.ftpPasswordSet(data.get("ftpPassword"));
            }
            if (data.containsKey("ftpUrl")) {
                plugin.remoteFtpSet(data.get("ftpUrl"));
            }
            if (data.containsKey("ftpBoundAddress")) {
                cfg.ftpBoundAddressSet(data.get("ftpBoundAddress"));
            }
            if (data.containsKey("ftpBoundPort")) {
                cfg.setFtpBoundPort(data.get("ftpBoundPort"));
            }

            // Reloading plugin object values
            listhackInterface.getInstance().reloadPlugins();

            // Send over client update settings
            if (array.getInstance().hasSecondaries()) {
                ArrayCommSender arrayComm = new ArrayCommSender();
                if (isListSwitched) {
                    // The caller's map is changed in place to carry switching=true before it is
                    // sent, so secondaries learn the list is switching too.
                    data.put("switching", "true");
                }
                arrayComm.sendDownloadSettings(array.getInstance().arraysCommGet(), data);
                if (!cfsCfgMaster.productInfo.isHardwareAppliance()) {
                    if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(CURRENT_CLASS_NAME, currentMethod, "applytoarrays (" + data.get("useHttpProxyForArrays") + ")");
                    }
                    // The array proxy flag is written only when secondaries exist and this is not
                    // a hardware appliance; a missing key stores false.
                    cfg.useHttpProxyForArraysSet(data.containsKey("useHttpProxyForArrays") ? data.get("useHttpProxyForArrays") : "false");
                }
            }

            // Updating cfg
            flag = cfg.putConfiguration(3);

            // Download list again after configuration has been changed
            if (flag && isListSwitched) {
                // Runs only after a successful save; the download result replaces flag, so a
                // failed download returns false even though the settings were saved.
                flag = listhackInterface.getInstance().downloadList();
            }
        } catch (Throwable t) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Changing the download settings." + data);
            }

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, currentMethod, t);
            }

            // Unable to mark flag to true
            flag = false;
        }
        return flag;
    }

    /**
     * Testing Download Settings
     *
     * @return boolean status of success of fail
     */
    public boolean testDownloadSettings() {
        // Returns true both when a new test job is queued and when one is still running, so the
        // caller cannot tell these apart; false only when creating or queueing throws. The enqueue
        // result itself is not checked. The job is stored in the static field for
        // checkDownloadSettingsTest to poll.
        String currentMethod = "testDownloadSettings";
        boolean flag = true;

        try {
            // If the job is already running don't do anything here
            if (downloadTestJob != null && !downloadTestJob.isFinished()) {
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(CURRENT_CLASS_NAME, currentMethod, "Job is still running! " + downloadTestJob);
                }
                return true;
            }

            downloadTestJob = new DownloadSettingsTestJob(cfg);
            jobQueue.getInstance().enqueue(downloadTestJob, true);
        } catch (Throwable t) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Testing the download settings." + t);
            }

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, currentMethod, t);
            }

            // Unable to mark flag to true
            flag = false;
        }
        return flag;
    }

    /**
     * must be called by a download settings test it will return the state of
     * the test if it finished running
     *
     * @return JSON string with the state of the test
     */
    public String checkDownloadSettingsTest() {
        // success is set true first so the client sees a successful call even with no job or a
        // later exception. States: no job gives only errorMsg; a cancelled job gives failed true
        // with the cancel text; a job with a result reports its help path and counts as failed
        // when that path starts with the failure prefix; otherwise it is still running and not
        // failed.
        String currentMethod = "testDownloadSettings";

        JSONObject json = new JSONObject();

        boolean running = false;
        boolean failed = true;
        String status = "";

        try {
            // We at least want to give the client a sucess response while in this method
            json.put("success", true);

            if (downloadTestJob == null) {
                json.put("errorMsg", "No test job in queue.");
                return json.toString();
            }

            // If the job was never canceled check the exception
            if (downloadTestJob.isCancelled()) {
                status = "Download Settings Test Was Canceled";
            } else if (downloadTestJob.getResult() != null) {
                status = downloadTestJob.getResult().getHelpPath();
                failed = status.startsWith("/help/setup/downloadsettings/test/failure");
            } else { // exception was not set so it must still be running
                running = true;
                failed = false;
                status = "Still running";
            }

            json.put("running", running);
            json.put("failed", failed);
            json.put("status", status);
        } catch (Throwable t) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Testing the download settings." + t);
            }

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, currentMethod, t);
            }
        }

        return json.toString();
    }

    // This method returns license information
    public final HashMap<String, Object> getLicense() {

        // Returning result
        HashMap<String, Object> hashMap = new HashMap<>();
        // Status 2 becomes WARNING and 3 ERROR; any other status stays OK. The user count is
        // formatted by LicenseIdFormatter in the default locale, and the organization is read from
        // ServiceLocator customer data as in cfgGet.
        String licenseStatus = "OK";

        // Remaining days/status information
        LicenseChecker.DetailedLicenseInfo info = cfsCfgMaster.productInfo.getLicenseInfo();
        licenseStatus = (info.getStatus() == 2) ? "WARNING" : licenseStatus;
        licenseStatus = (info.getStatus() == 3) ? "ERROR" : licenseStatus;

        // Formatting license IDs from binary value
        String licenseIDs = LicenseIdFormatter.format(info.getNumberOfUsers(), Locale.getDefault());
        hashMap.put("license_organization", ServiceLocator.getDataValue(DeviceAddress.getNullAddress(), ServiceLocator.DataScope.CUSTOMER_DATA, "COMPANYNAME"));
        hashMap.put("license_serial_number", cfg.serialNumberGet());
        hashMap.put("license_key", cfg.currentKeyGet());
        hashMap.put("license_remaining_days", info.getDaysRemaining());
        hashMap.put("license_eval", info.isEvaluation());
        hashMap.put("license_status", licenseStatus);
        hashMap.put("license_ids", licenseIDs);

        if (cfsCfgMaster.productInfo.isLinuxServer()) {
            // A Linux server puts -1 here instead of querying SystemInfo for the monitored user
            // count of the fourSerial device.
            hashMap.put("used_ids", -1);
        } else {
            hashMap.put("used_ids", SystemInfo.getMonitoredUserCount(DeviceAddress.fourSerial.getSerialNumber()));
        }

        hashMap.put("license_is_keyed", cfsCfgMaster.productInfo.getLicenseInfo().isKeyed());

        return (hashMap);
    }

    // This method returns server information
    public final HashMap<String, String> getServerInfo() throws JSONException {
        // server_type reads as the product name plus (Primary) or (Secondary), and server_version
        // as v followed by the version and b followed by the build, so version 9.1 build 250 gives
        // v9.1 b250. The time zone is the company zone looked up for the fourSerial device's
        // serial number.
        HashMap<String, String> hashMap = new HashMap<>();

        // Product 
        String serverType = "";
        String serverVersion = "";

        String plurality = "Primary";
        if (array.getInstance().isSecondary()) {
            plurality = "Secondary";
        }
        serverType = cfg.getProductName() + " (" + plurality + ")";

        serverVersion = "v" + cfsCfgMaster.productInfo.getVersion() + " b" + cfsCfgMaster.productInfo.getBuildNumberValue();

        // Time and timezone
        String dateTimeStarted = cfg.startedDateTimeGet();

        hashMap.put("server_type", serverType);
        hashMap.put("server_version", serverVersion);
        hashMap.put("datetime_started", dateTimeStarted);
        hashMap.put("report_language", cfg.getLanguage());
        hashMap.put("server_time", DateUtil.formatTime(DateUtil.now()));
        hashMap.put("time_zone", (new TimeZones(DeviceAddress.fourSerial.getSerialNumber())).getCompanyTimeZone());

        return (hashMap);
    }

    // This method returns email information
    public final HashMap<String, String> getEmail() throws JSONException {
        HashMap<String, String> hashMap = new HashMap<>();

        hashMap.put("email_admin_address", cfg.emailAddressAdministratorToGet());
        hashMap.put("email_server", cfg.emailServerGet());
        // The port is converted with String.valueOf so the map holds only strings.
        hashMap.put("email_server_port", String.valueOf(cfg.emailServerPortGet()));

        return (hashMap);
    }

    // This method returns database information
    public final HashMap<String, String> getDatabaseInformation() {
        // Borrows the default connection, reads product and driver names and versions from its
        // metadata as name / version pairs, and releases the connection in finally on every path.
        // Any failure puts the exception text into both fields instead of throwing, so the page
        // still gets two entries.
        HashMap<String, String> hashMap = new HashMap<>();

        // Database information
        DbConnection conn = null;
        try {
            conn = DbManager.getInstance().getDefaultConfig().getConnection();

            DatabaseMetaData metaData = conn.getDatabaseMetaData();
            String databaseNameVersion = metaData.getDatabaseProductName() + " / " + metaData.getDatabaseProductVersion();
            String driverNameVersion = metaData.getDriverName() + " / " + metaData.getDriverVersion();

            hashMap.put("db_product_name_version", databaseNameVersion);
            hashMap.put("db_driver_name_version", driverNameVersion);
        } catch (SQLException e) {
            hashMap.put("db_product_name_version", e.toString());
            hashMap.put("db_driver_name_version", e.toString());
        } catch (Exception e) {
            hashMap.put("db_product_name_version", e.toString());
            hashMap.put("db_driver_name_version", e.toString());
        } finally {
            if (conn != null) {
                conn.releaseConnection();
            }
        }

        return (hashMap);
    }

    @SuppressWarnings("unused")
    private String sendPost(String urlString, String postParams) throws Exception {
        // Downloads the response through FileDownloader into version.json under cfgPath, reads it
        // back as a string in the platform charset and deletes the file before returning it. A
        // failed download throws IOException; if reading throws, the delete is skipped.
        String currentMethod = "sendPost";

        // Getting download output filePath to be used to read in filePath
        String outputFilePath = utilProductPaths.createPath(cfsCfgMaster.cfgPath, "version.json");

        String[] propArray = new String[]{"Manual", urlString,
            (cfg.getLicenseValid() ? "PROXY" : "N/A"),
            cfg.getProxyHost(),
            cfg.getProxyPort() + "",
            cfg.getProxyUser(),
            cfg.getProxyPassword(),
            cfg.getProxyDomain(),
            outputFilePath,
            "product",
            postParams,};

        // Downloading product information 
        FileDownloader download = new FileDownloader();
        download.setParameters(propArray);
        download.setStatusMessage("Downloading product update info: " + propArray[1]);
        if (!download.download()) {
            // Handle exceptions
            throw new IOException("Unable to download product info file: " + urlString);
        } else {
            // Pulling in file and deleting it
            Path path = Paths.get(outputFilePath);
            String versionJsonObject = new String(Files.readAllBytes(path));
            Files.delete(Paths.get(outputFilePath));

            return versionJsonObject;
        }
    }

    /**
     * Holds the values read from version.txt. isComplete needs only the product code and update
     * URL, since the request built in getProductUpdateInfo takes its version from productInfo
     * instead.
     */
    private class LocalProductInfo {

        public String version;

        public String updateCheckUrl;

        public String productCode;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getUpdateCheckUrl() {
            return updateCheckUrl;
        }

        public void setUpdateCheckUrl(String updateCheckUrl) {
            this.updateCheckUrl = updateCheckUrl;
        }

        public String getProductCode() {
            return productCode;
        }

        public void setProductCode(String productCode) {
            this.productCode = productCode;
        }

        public boolean isComplete() {
            return (productCode != null && updateCheckUrl != null);
        }

        @Override
        public String toString() {
            return "LocalProductInfo{" + "version=" + version + ", updateCheckUrl=" + updateCheckUrl + ", productCode=" + productCode + '}';
        }

    }

    private LocalProductInfo getLocalProductInfo() throws IOException {
        // Reads version.txt from the db path line by line in the default charset. A line without =
        // is taken as the version, the last such line winning; product_code and http keys, matched
        // case-insensitively, fill the other two fields, and any other key is logged and ignored.
        // A missing or unreadable file throws IOException to the caller.
        String currentMethod = "getLocalProductInfo";

        LocalProductInfo pInfo = new LocalProductInfo();

        // Getting data from file
        for (String line : Files.readAllLines(Paths.get(utilProductPaths.createDbPath("version.txt")), Charset.defaultCharset())) {

            // If no '=' sign, then assume it's the version
            if (line.indexOf("=") == -1) {
                pInfo.setVersion(line);
            } else {
                String[] values = line.split("=");
                switch (values[0].toLowerCase()) {
                    case "product_code":
                        pInfo.setProductCode(values[1]);
                        break;
                    case "http":
                        pInfo.setUpdateCheckUrl(values[1]);
                        break;
                    default:
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(CURRENT_CLASS_NAME, currentMethod, "WARNING: Unused key (" + line + ")");
                        }
                }
            }
        }

        return pInfo;
    }

    private JSONObject getProductUpdateInfo(JSONObject o, boolean isUpdate) throws JSONException {
        // Turns the details object of the update reply into the status JSON for the UI. VERSION,
        // BUILD, HTTP and DOWNLOAD must all be present, otherwise the details are echoed as
        // errorMsg with ERROR_LOCAL. Release date, notes, comments, size and checksum are copied
        // only when present.
        String currentMethod = "getProductUpdateInfo(private)";

        // Setup variable
        JSONObject json = new JSONObject();
        json.put("success", true);

        // Reading in the downloaded product information
        if (o.has("VERSION")
                && o.has("BUILD")
                && o.has("HTTP")
                && o.has("DOWNLOAD")) {
            // Capturing information
            String liveVersionString = o.getString("VERSION");
            long liveBuildLong = o.getLong("BUILD");
            if (o.has("RELEASE_DATE")) {
                long rdTime = o.getLong("RELEASE_DATE");
                // The release timestamp is shown as the formatted date and the formatted time
                // joined by a space.
                json.put("releaseDate", DateUtil.formatDate(rdTime) + " " + DateUtil.formatTime(rdTime));
            }
            json.put("version", liveVersionString);
            json.put("build", liveBuildLong);

            String filePathString = o.getString("HTTP");

            // Use the 32 bit installer on 32 bit systems
            if (!JavaInfo.is64Bit() && (filePathString.contains("win64") || filePathString.contains("linux64"))) {
                filePathString = filePathString.replaceAll("win64", "win32").replaceAll("linux64", "linux32");
            }

            json.put("httpLocation", filePathString);
            if (o.has("RELEASE_NOTES")) {
                json.put("releaseNotes", o.get("RELEASE_NOTES"));
            }

            if (o.has("COMMENTS")) {
                json.put("comments", o.get("COMMENTS"));
            }

            if (o.has("SIZE")) {
                json.put("fileSize", o.get("SIZE"));
            }

            if (o.has("CHECK_SUM")) {
                json.put("checksum", o.get("CHECK_SUM"));
            }

            String ftpPathString = o.getString("FTP");

            // Use the 32 bit installer on 32 bit systems
            if (!JavaInfo.is64Bit() && (ftpPathString.contains("win64") || ftpPathString.contains("linux64"))) {
                ftpPathString = ftpPathString.replaceAll("win64", "win32").replaceAll("linux64", "linux32");
            }

            // The FTP location uses the host of the HTTP location
            int hostEndIndex = filePathString.indexOf("/", 7);
            if (hostEndIndex != -1) {
                json.put("ftpLocation", "ftp://" + filePathString.substring(7, hostEndIndex) + ftpPathString);
            }

            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, currentMethod, "Current Version Info: \n" + json.toString().replaceAll(",", "\n"));
            }

            // Comparing local version to version from HTTP
            boolean updateAvailable = false;
            String statusMessage = "";
            String statusType = "";

            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(CURRENT_CLASS_NAME, currentMethod,
                        "Versions:current(" + cfsCfgMaster.productInfo.getVersion() + ")available(" + liveVersionString + ")");
            }
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(CURRENT_CLASS_NAME, currentMethod,
                        "Builds:current(" + cfsCfgMaster.productInfo.getBuildNumberValue() + ")available(" + liveBuildLong + ")");
            }

            // Any one of three conditions marks an update: an internal check, a newer version, or
            // a live build above the local one, whose text is parsed with 1 as the fallback. With
            // the same version, local build 250 and live build 251 still report an update.
            if ((isUpdate
                    || ProductVersion.isNewerVersion(liveVersionString, cfsCfgMaster.productInfo.getVersion()))
                    || liveBuildLong > IntParser.parseLong(1L, cfsCfgMaster.productInfo.getBuildNumberValue())) {
                statusMessage = "Product Update available";
                statusType = "WARNING";
                updateAvailable = true;

                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(CURRENT_CLASS_NAME, currentMethod, "A product update is available. Current version is " + cfsCfgMaster.productInfo.getVersion() + ":" + cfsCfgMaster.productInfo.getBuildNumberValue() + " and update is version " + liveVersionString + ":" + liveBuildLong + ".");
                }
                // System event
                loggingEvent.system("A product update is available. Current version is " + cfsCfgMaster.productInfo.getVersion() + ":" + cfsCfgMaster.productInfo.getBuildNumberValue() + " and update is version " + liveVersionString + ":" + liveBuildLong + ".");
            } else {
                statusMessage = "Product is up to date.";
                statusType = "OK";

                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(CURRENT_CLASS_NAME, currentMethod, "There is no product update available. The product is current.");
                }
            }

            // Setting update values
            json.put("updateAvailable", updateAvailable);
            json.put("statusMsg", statusMessage);
            json.put("statusType", statusType);
        } else {
            // Relaying the incomplete response
            json.put("statusMsg", "ERROR_LOCAL");
            json.put("statusType", "WARNING");
            json.put("errorMsg", o.toString());
        }
        return json;
    }

    public final String getProductUpdateInfo(boolean isUpdate) throws JSONException {
        // Reads the local product info, builds a request with product code, serial, version and
        // the internal flag, base64 URL-encodes it as the wcpu parameter, posts it and decodes the
        // base64 reply before handing its details to the private overload. Local problems give
        // ERROR_LOCAL and remote ones ERROR_REMOTE, both as WARNING in the returned JSON text
        // rather than as exceptions.
        String currentMethod = "getProductUpdate";

        JSONObject json = new JSONObject();
        json.put("success", true);

        LocalProductInfo localProductInfo;
        try {
            localProductInfo = getLocalProductInfo();
        } catch (IOException iOException) {
            json.put("statusMsg", "ERROR_LOCAL");
            json.put("statusType", "WARNING");
            json.put("errorMsg", iOException.getMessage());
            return json.toString();
        }

        // Checked before any network use, so a version.txt without a product code or update URL
        // never triggers a request.
        if (!localProductInfo.isComplete()) {
            json.put("statusMsg", "ERROR_LOCAL");
            json.put("statusType", "WARNING");
            json.put("errorMsg", localProductInfo.toString());
            return json.toString();
        }

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(CURRENT_CLASS_NAME, currentMethod, localProductInfo.toString());
        }

        String newUrl = localProductInfo.getUpdateCheckUrl();
        if (isUpdate) {
            // For internal checks everything after the first slash past index 7, which is the path
            // without its leading slash, is appended to a fixed internal base, replacing the
            // configured host.
            newUrl = "http://internal-updates.example/" + newUrl.substring(newUrl.indexOf("/", 7) + 1, newUrl.length());
        }

        JSONObject data = new JSONObject();
        data.put("product", localProductInfo.getProductCode());
        data.put("serial", CfsData.cfsConfig.serialNumberGet());
        data.put("version", cfsCfgMaster.productInfo.getVersion());
        data.put("internal", isUpdate);

        try {
            String postJSON;
            // Non-internal requests are cached for CACHE_TIMEOUT
            if (isUpdate || Duration.between(lastUpdateTime, Instant.now()).compareTo(CACHE_TIMEOUT) >= 0) {
                postJSON = sendPost(newUrl, "wcpu=" + utilBase64.base64EncodeUrl(data.toString()));
                if (!isUpdate) {
                    liveUpdateInfo = postJSON; //cache it
                    lastUpdateTime = Instant.now();
                }
            } else {
                postJSON = liveUpdateInfo; //Use cache
            }

            JSONObject o = new JSONObject(utilBase64.base64DecodeUrl(postJSON));
            // A reply with an error key or without details is returned whole as errorMsg.
            if (o.has("error") || !o.has("details")) {
                json.put("statusMsg", "ERROR_REMOTE");
                json.put("statusType", "WARNING");
                json.put("errorMsg", o);
                return json.toString();
            } else {
                JSONObject details = o.getJSONObject("details");
                return getProductUpdateInfo(details, isUpdate).toString();
            }
        } catch (Exception e) {
            json.put("statusMsg", "ERROR_REMOTE");
            json.put("statusType", "WARNING");
            json.put("errorMsg", e.getMessage());
            return json.toString();
        }
    }

    /**
     * This method returns information about a running update job
     *
     * @param isUpdate not used
     * @return JSON string with the state of the update job
     */
    public final String getProductUpdateLive(boolean isUpdate) throws JSONException {
        String currentMethod = "getProductUpdateLive";

        // Reports on the static update job without starting anything; with no job the reply holds
        // only product_updated false and success true. The isUpdate argument is not read.
        JSONObject json = new JSONObject();

        // response parameters
        boolean isCompleted = false;

        // Local params for job detail parsing
        ProductUpdateJob job;
        String filename = "";
        String time = "0 KBps";
        String status = "";
        int progress = 0;

        try {
            // Copied to a local so all the reads below see one job even if updateProductNow
            // replaces the static field meanwhile.
            job = updateJob;

            if (job == null) {
                json.put("product_updated", false);
                updateJob = null;
            } else {
                // Getting data from ProductUpdateJob object
                isCompleted = job.isFinished();
                filename = job.getFileName();
                progress = job.getPercent();
                status = job.getStatusText();

                if (progress != 100) {
                    time = job.getCurrentFileName();
                }

                // Setting JSON response
                json.put("completed", isCompleted);
                json.put("downloadtype", "Product Update");
                json.put("filename", filename);
                json.put("progress", progress);
                json.put("text", status);
                json.put("rate", time);

            }
        } catch (ClassCastException ce) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getLiveUpdateData", "ERROR: Could not find product update in the job queue." + ce);
            }
        }

        json.put("success", true);

        return json.toString();
    }

    public final String updateProductNow(String data) throws JSONException {
        // Builds one download parameter array for HTTP and one for FTP, both saving to cfgPath
        // under the name taken from the HTTP location, and hands them to a ProductUpdateJob.
        // Secondaries are notified before the running-job check, so they are told to update even
        // when a job is already running here.
        JSONObject json = new JSONObject();
        JSONObject jsonData = new JSONObject(data);

        // Getting product file location and save filePath
        String httpFileLocation = jsonData.getString("http_file_location");
        String ftpFileLocation = jsonData.getString("ftp_file_location");
        String fileSize = jsonData.getString("file_size");
        boolean isInternal = jsonData.optBoolean("internal", false);

        // No file locations given
        if (httpFileLocation == null && ftpFileLocation == null) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "updateProductNow", "ERROR:there is no http or ftp file to download.");
            }

            json.put("error", "no files to download.");
            return json.toString();
        }

        // Getting output filePath for product
        int lastIndex = httpFileLocation.lastIndexOf('/');
        String outputFilePath = utilProductPaths.createPath(cfsCfgMaster.cfgPath, lastIndex >= 0 ? httpFileLocation.substring(lastIndex + 1) : httpFileLocation);

        // Proxy settings
        String useProxy = cfg.getLicenseValid() ? "PROXY" : "N/A";

        String[] httpHttpData = new String[]{"Manual", httpFileLocation,
            useProxy,
            cfg.getProxyHost(),
            cfg.getProxyPort() + "",
            cfg.getProxyUser(),
            cfg.getProxyPassword(),
            cfg.getProxyDomain(),
            outputFilePath,
            "product",
            fileSize,
            cfg.productDownloadParamGet()
        };

        // The FTP array takes server, bound address and port from the getters cfgGet reports as
        // ftpServer, ftpBoundAddress and ftpBoundPort, with 21 as the port fallback here, and
        // login and password from the ftpLogin and ftpPassword getters after ROT13 decoding, in
        // passive mode.
        String[] ftpHttpData = new String[]{"Manual",
            cfg.getProxyMode(),
            cfg.getSmtpHost(),
            IntParser.validOrDefault("21", cfg.getHttpsPort()),
            RotCipher.decodeROT13(cfg.getLogLevel()),
            RotCipher.decodeROT13(cfg.getLogFormat()),
            "PASSIVE",
            ftpFileLocation,
            outputFilePath,
            "product",
            fileSize,
            cfg.productDownloadParamGet()
        };

        // Send over client update settings
        if (array.getInstance().hasSecondaries()) {
            new ArrayCommSender().sendProductUpdate(array.getInstance().arraysCommGet(), isInternal);
        }

        // Downloading product information 
        if (updateJob == null || updateJob.isFinished()) {
            updateJob = new ProductUpdateJob(httpHttpData, ftpHttpData, cfsCfgMaster.cfgPath, cfsCfgMaster.productInfo);
            json.put("success", jobQueue.getInstance().enqueue(updateJob, Boolean.valueOf(true)));
        } else {
            json.put("success", "already queued");
        }

        return json.toString();
    }

    public String createRestorePointNow() throws JSONException {
        JSONObject json = new JSONObject();

        // Creating restore point
        if (RestorePointManager.createDefaultRestorePoint()) {
            json.put("success", "1");
        } else {
            json.put("error", "1");
        }

        return json.toString();
    }

    public String getRestorePoints() throws JSONException {
        // Lists restore points from listRestorePointsInRange(0, 30, false), skipping those not in
        // the new format; the array index advances only for kept entries so the array stays dense.
        JSONObject json = new JSONObject();

        JSONArray restorePointsJson = new JSONArray();
        int i = 0;

        // Getting restore points
        for (RestorePointManager.RestorePoint restorePoint : RestorePointManager.listRestorePointsInRange(0, 30, false)) {
            if (!restorePoint.isNewFormat()) {
                continue;
            }
            JSONObject object = new JSONObject();

            object.put("restore_name", restorePoint.getName());
            object.put("restore_filename", restorePoint.getFile().getName());
            object.put("restore_time", restorePoint.getDate().getTime());
            object.put("restore_config", restorePoint.isNew());
            restorePointsJson.put(i++, object);
        }

        json.put("restore_points", restorePointsJson);
        json.put("success", "1");

        return json.toString();
    }

    public Map<String, String> getRestorePointData() {
        // Getting restore points
        Map<String, String> data = new TreeMap<>();
        for (RestorePointManager.RestorePoint restorePoint : RestorePointManager.listRestorePoints()) {
            StringBuilder d = new StringBuilder();
            d.append(restorePoint.getFile().getName());
            d.append("-").append(restorePoint.getName());
            d.append("-").append(DateUtil.formatDateTime(restorePoint.getDate().getTime()));
            d.append("-").append(restorePoint.getSize());
            data.put(String.valueOf(restorePoint.getDate().getTime()), d.toString());
        }

        return data;
    }

    /**
     * @param path name edited to include the location and full filePath of the
     * restore backup
     * @return jsonObject
     */
    public String setRestorePointFullPath(String path) throws JSONException {
        // The path must pass the product path validator first. On appliances it is then replaced
        // by the fixed restore directory under the db path, and wasRemote records whether the
        // current setting is the remote mount; elsewhere a read/write FilePermission check must
        // pass. Remote path and credentials are cleared, the restore settings saved, and a
        // previously remote mount unmapped, with an unmapping failure reported as warning beside
        // success.
        JSONObject json = new JSONObject();
        boolean wasRemote = false;

        if (!cfsCfgMaster.productInfo.getPathValidator().test(path)) {
            json.put("error", String.format("Path %s not allowed.", path));
            return json.toString();
        }
        if (cfsCfgMaster.productInfo.isAppliance()) {
            path = utilProductPaths.createDbPath("restore");
            wasRemote = cfg.restorePathGet().equals(REMOTE_RESTORE_PATH);
        } else {
            try {
                // AccessController.checkPermission throws a SecurityException subclass when the
                // active policy denies the permission.
                AccessController.checkPermission(new FilePermission(path, "read,write"));
            } catch (SecurityException se) {
                json.put("error", "Product does not have read/write permission");
                return json.toString();
            }
        }

        // Setting remote fullPath, username, and password
        cfg.restorePathSet(path);
        cfg.restoreRemotePathSet("");
        cfg.restoreUsernameSet("");
        cfg.restorePasswordSet("");

        // Saving configuration
        if (!cfg.restoreSettingsSave()) {
            json.put("error", "1");
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "setRestorePointFullPath", "ERROR: Unable to set restore file path to (" + path + ")");
            }
        } else {
            if (wasRemote) {
                try {
                    NetworkManager.getInstance().getNetwork().removeMappedDrive(REMOTE_RESTORE_PATH);
                } catch (Exception e) {
                    json.put("warning", e.toString().replaceAll("\"", "'"));
                }
            }

            json.put("success", "1");
        }

        return json.toString();
    }

    /**
     * @param path remote location of the restore backups
     * @param username user name for the remote location
     * @param password password for the remote location
     * @return jsonObject
     */
    public String setRestorePointRemotePath(String path, String username, String password) throws JSONException {
        String currentMethod = "setRestorePointRemotePath";

        if (logging.getInstance().pdebugReady()) {
            // The password itself is never logged, only **** when one was given.
            logging.getInstance().pdebug(CURRENT_CLASS_NAME, currentMethod, "fullPath(" + path + "), username(" + username + "), password (" + (password == null || password.isEmpty() ? "" : "****") + ")");
        }

        JSONObject json = new JSONObject();

        // Not applicable to non-appliance products
        if (!cfsCfgMaster.productInfo.isAppliance()) {
            json.put("error", "Version Error: Not appliance(" + cfsCfgMaster.productInfo.getBrand() + ").");
            return json.toString();
        }

        // Using previous password if the input password is null and the username is not null
        if ((password == null || password.isEmpty()) && (username != null && !username.isEmpty())) {
            password = cfg.restorePasswordGet();
        }

        FileSystemUtils.prepareMountPoint(REMOTE_RESTORE_PATH);

        // Creating mapped drive
        try {
            NetworkManager.getInstance().getNetwork().updateMappedDrives(path, REMOTE_RESTORE_PATH, username, password);
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Unable to mount remote path correctly. (" + path + ")." + e);
            }
            // Matching is on the lower-cased message text: permission is taken as bad credentials,
            // no such file as a missing share, anything else as a generic failure.
            if (e.getMessage().toLowerCase().contains("permission")) {
                json.put("error", "Your user name and/or password are incorrect.");
            } else if (e.getMessage().toLowerCase().contains("no such file")) {
                json.put("error", "The mapped drive cannot be found.");
            } else {
                json.put("error", "An unknown error occurred while attempting to set mapped rive");
            }
            // Changing restore path back to local path
            setRestorePointFullPath(utilProductPaths.createDbPath("restore"));
            return json.toString();
        }

        // Setting remote fullPath, username, and password
        cfg.restorePathSet(REMOTE_RESTORE_PATH);
        cfg.restoreRemotePathSet(path);
        cfg.restoreUsernameSet(username);
        // Stored as it stands after the reuse step above, so an earlier password carries over.
        cfg.restorePasswordSet(password);

        // Saving configuration
        if (!cfg.restoreSettingsSave()) {
            json.put("error", "1");
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Unable to set remote restore file path to (" + path + ")");
            }
        } else {
            json.put("success", "1");
        }

        return json.toString();
    }

    public String getRestorePointFullPath() throws JSONException {
        JSONObject json = new JSONObject();

        // Getting configuration variables
        json.put("type", cfg.restorePathGet().equals(REMOTE_RESTORE_PATH) ? "remote" : "local");
        json.put("path", cfg.restorePathGet());
        json.put("remotepath", cfg.restoreRemotePathGet());

        // With no remote path stored, a DOMAIN\Username placeholder is returned in place of the
        // username.
        if (cfg.restoreRemotePathGet().length() == 0) {
            json.put("username", "DOMAIN\\Username");
        } else {
            json.put("username", cfg.restoreUsernameGet());
        }

        return json.toString();
    }

    /**
     * @param name edited to include the location and full filePath of the
     * restore backup
     * @return String
     */
    public String getRestorePointFullPath(String name) {
        // Resolution of the name to a path is left entirely to RestorePointManager.
        return RestorePointManager.getRestorePointPath(name);
    }

    /**
     * Run restore process.
     *
     * @param backupfile Backup full filePath
     * @param type Type of restore: full or partial restore
     * @return the result of queueing the restore job
     */
    public int initRestore(String backupfile, String type) throws Exception {
        // Retrieving restore type
        int restoreData = "full".equals(type) ? 1 : 2;

        // Initializing identifier
        HashMap<String, String> identifier = new HashMap<>(1);
        // type "full", compared case-sensitively, gives restore mode 1, and any other value
        // including null gives 2. The backup file reaches RestoreJob in a one-entry map, copied
        // into a new HashMap, and the enqueue result is returned.
        identifier.put("backupfile", backupfile);

        RestoreJob job = new RestoreJob(cfg, new HashMap<>(identifier), restoreData);

        // Queueing the restore job
        return jobQueue.getInstance().enqueue(job, true);
    }

    /**
     * @param operation 1: restart service, 2: restart system, 3: shutdown
     * system, 4: restart mysqld
     */
    public final void restartOrShutdown(String operation) {
        // Unsupported platforms do nothing silently: a system restart runs only on hardware
        // appliances, virtual appliances and Linux servers, a shutdown only on the two appliance
        // kinds, and a database restart only on Linux servers using the local database. Only an
        // unknown operation code is logged.
        String currentMethod = "restartOrShutdown";

        // Restarting or shutting down based on parameter
        switch (operation) {
            case "1":
                utilShutdown.restartService(cfsCfgMaster.productInfo);
                break;
            case "2":

                if (cfsCfgMaster.productInfo.isHardwareAppliance() || cfsCfgMaster.productInfo.isLinuxServer() || cfsCfgMaster.productInfo.isVirtualAppliance()) {

                    try {
                        // A new networkExecuter is made per call rather than using the
                        // NetworkManager instance the other methods go through; its
                        // NetworkException is logged and not passed on.
                        networkExecuter networkExecuter = new networkExecuter();
                        networkExecuter.executeSystemRestart();
                    } catch (NetworkException ne) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Unable to reboot machine");
                        }
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, currentMethod, ne);
                        }
                    }
                }
                break;
            case "3":
                if (cfsCfgMaster.productInfo.isHardwareAppliance() || cfsCfgMaster.productInfo.isVirtualAppliance()) {

                    try {
                        networkExecuter networkExecuter = new networkExecuter();
                        networkExecuter.executeSystemShutdown();
                    } catch (NetworkException ne) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Unable to shut down machine");
                        }
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, currentMethod, ne);
                        }
                    }
                }
                break;
            case "4":
                if (cfsCfgMaster.productInfo.isLinuxServer() && !PlatformUtil.isExternalDatabase()) {
                    restartMysqld();
                }
                break;
            default:
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: Invalid operation: " + operation);
                }
                // Invalid operation
        }
    }

    private void restartMysqld() {
        // Logs a system event, runs the fixed service command through CommandRunner and logs its
        // output, as an error on failure and as debug on success; nothing is returned to the
        // caller.
        String currentMethod = "restartMysqld";

        String cmd = "service mysqld restart";
        loggingEvent.system("restarting mysqld with cmd(" + cmd + ")");
        CommandRunner consoleApplication = new CommandRunner();
        if (!consoleApplication.executeWithLog(cmd)) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR: " + cmd);
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, currentMethod, "ERROR result:\n" + consoleApplication.getOutputLog());
            }
        } else {
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(CURRENT_CLASS_NAME, currentMethod, "result:\n" + consoleApplication.getOutputLog());
            }
        }
    }

    public final void setOtherwise(HashMap<String, String> data) {
        // Participation is on only when participate equals "1", so a missing key turns it off and
        // always overwrites the stored flag; day, hour and email are written only when supplied.
        // The save result is not checked, and afterwards the report is scheduled when enabled, or
        // an existing timer is cancelled and cleared.
        String currentMethod = "setOtherwise";

        // Enabling or disabling Otherwise participation
        boolean enabled = data.containsKey("participate") && data.get("participate").equals("1");
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(CURRENT_CLASS_NAME, currentMethod, "Enabled? " + enabled);
        }

        // Getting Otherwise day
        String scheduleDayOfWeek = data.get("scheduleDayOfWeek");
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(CURRENT_CLASS_NAME, currentMethod, "Day? " + scheduleDayOfWeek);
        }

        // Getting Otherwise hour
        int scheduleHour = IntParser.parseInt(0, data.get("scheduleHour"));
        // A missing AM/PM value defaults to DateUtil.AM.
        String scheduleAmPm = data.containsKey("scheduleAmPm") ? data.get("scheduleAmPm") : DateUtil.AM;
        // Converts to 24-hour time: 12 AM becomes 0, 3 AM stays 3, 12 PM stays 12, 3 PM becomes
        // 15. Any value other than DateUtil.AM counts as PM, and a missing or unparseable hour
        // parses as 0, which with PM becomes 12.
        if (scheduleAmPm.equals(DateUtil.AM)) {
            // If it's 12 AM, need to reset back to 0 to convert to 24 hour
            if (scheduleHour == 12) {
                scheduleHour = 0;
            }
        } else {
            // If it's not 12 PM, need to make it 24 hour
            if (scheduleHour != 12) {
                scheduleHour += 12;
            }
        }

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(CURRENT_CLASS_NAME, currentMethod, "Hour? " + scheduleHour);
        }

        // Getting Otherwise email
        String email = data.get("email");
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(CURRENT_CLASS_NAME, currentMethod, "Email: " + email);
        }

        // Saving configuration settings
        CfsData.cfsConfig.otherwiseEnabledSet(enabled + "");
        if (scheduleDayOfWeek != null) {
            CfsData.cfsConfig.otherwiseDaySet(scheduleDayOfWeek);
        }
        // Tested on the key rather than the parsed value, so an unparseable hour still stores the
        // converted fallback.
        if (data.containsKey("scheduleHour")) {
            CfsData.cfsConfig.otherwiseHourSet(scheduleHour);
        }
        if (email != null) {
            CfsData.cfsConfig.otherwiseEmailSet(email);
        }

        // Updating configuration file
        CfsData.cfsConfig.putConfiguration(3);

        // If enabled, schedule the report; otherwise, cancel the timer
        if (CfsData.cfsConfig.isOtherwiseEnabled()) {
            CfsData.scheduleOtherwiseReport();
        } else {
            if (CfsData.otherwiseReportTimer != null) {
                CfsData.otherwiseReportTimer.cancel();
                // Cleared after cancelling so a later disable finds no timer and skips the cancel.
                CfsData.otherwiseReportTimer = null;
            }
        }
    }
}
