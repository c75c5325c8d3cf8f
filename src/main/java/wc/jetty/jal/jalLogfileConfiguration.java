/*
 * Carries out server actions on logfile configurations: validating candidate sources through
 * queued search jobs, saving or deleting configurations with their syslog listeners, building JSON
 * log listings for the display, import and delete screens across array members, queuing import and
 * delete jobs, and storing import schedules and remote-logger settings. A search job is started by
 * startSearchJob and kept under its client jobId in a static map shared by every instance, where
 * getSearchJobData, isLogfileConfigSuccess, cancelSearchJob and createLogfileConfiguration find
 * it. Listing methods call searchNewLogfiles(false) only to learn whether a validation job is
 * queued. Instance methods use the config captured at construction; static methods read
 * CfsData.cfsConfig on each call.
 */
package wc.jetty.jal;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.JobQueueCommands;
import unnamed.LogfileRemoteCommands;
import unnamed.CfsData;
import unnamed.AbstractJob;
import unnamed.JobDefaults;
import unnamed.ErrorReporter;
import unnamed.ServerDiscovery;
import unnamed.NetworkManager;
import unnamed.SyslogEventConsumer;
import unnamed.PortEvent;
import unnamed.CompressedFileHelper;
import unnamed.LogfileUtils;
import unnamed.TimeUtils;
import unnamed.StringUtils;
import unnamed.SystemUtils;
import unnamed.ReportConstants;
import unnamed.LogfileImportData;
import unnamed.IntParser;
import unnamed.UrlDownloader;
import unnamed.ImportLogsJob;
import unnamed.LogfileValidationJob;
import unnamed.SyslogLogfilesJob;
import unnamed.DeviceAddress;
import unnamed.Forwarder;
import unnamed.LogMetricDeleteVerifierJob;
import unnamed.LogConfigurationEngine;

import wc.cf.server.cfs;
import wc.cf.server.cfsCfgMaster;
import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogfileConfiguration;
import wc.utils.array.array;
import wc.utils.array.arrayData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;
import wc.utils.utilProperties;
import wc.utils.xml.xmlLogfiles;
import wc.utils.xml.xmlLogfilesDb;

/**
 * The jalLogfileConfiguration class implements the set of actions that can be
 * taken by the server against logfiles and logfile configurations.
 */
public class jalLogfileConfiguration {

    /**
     * cfg is read from CfsData once, at construction; the static methods read
     * CfsData.cfsConfig on each call instead.
     */
    private static final String CURRENT_CLASS_NAME = "jalLogfileConfiguration";
    /**
     * Shared config object taken from CfsData; the schedule, logger and delete-constraint methods
     * change it in memory and then call putConfiguration to store it.
     */
    private cfsCfgMaster cfg = null;
    /**
     * Set only by the address constructor and null after the no-argument one, so
     * getLogfileConfigurations and the verifier step of deleteImportedLogs need an instance built
     * with an address.
     */
    private DeviceAddress key;
    /**
     * Upper bound for aliases in createLogfileConfiguration; a longer alias is cut to MAX_ALIAS -
     * 1 characters, so a 60-character alias becomes 54 characters while a 55-character one is kept
     * whole.
     */
    private static final int MAX_ALIAS = 55;
    /**
     * Search jobs keyed by the client-supplied jobId; startSearchJob adds entries, cancelSearchJob
     * and createLogfileConfiguration remove them, and the concurrent map lets parallel requests on
     * different instances share it.
     */
    private static ConcurrentHashMap<String, LogfileValidationJob> jobs = new ConcurrentHashMap<>();

    // DateTimeFormatter is thread-safe, so we can use a single instance here.
    private static final DateTimeFormatter DATETIME_FORMATTER =
            DateTimeFormatter.ofPattern("MMM d, yyyy, h:mm:ss a", Locale.ENGLISH);

    /**
     * Leaves key unset, so this form suits only methods that do not pass key to ServiceLocator.
     */
    public jalLogfileConfiguration() {
        cfg = CfsData.cfsConfig;
    }

    /**
     * Same as the no-argument form but also sets key, which getLogfileConfigurations and
     * deleteImportedLogs hand to ServiceLocator.
     */
    public jalLogfileConfiguration(String address) {
        cfg = CfsData.cfsConfig;
        key = DeviceAddress.ofSerial(address);
    }

    /**
     * Answers a fixed set of setting names from the live config and feature flags; names are
     * matched exactly and case-sensitively, and any other name returns null. The result type
     * depends on the name: a Boolean for useWizard, true on an array primary or member, and
     * whatever the matching config getter returns for the other names.
     */
    public static final Object cfgGet(String key) {
        Object ret = null;

        cfsCfgMaster cfg = CfsData.cfsConfig;
        if (key.equals("useWizard")) {
            ret = cfsCfgMaster.featureFlags.isArrayPrimary()
                    || cfsCfgMaster.featureFlags.isArrayMember();
        } else if (key.equals("alias")) {
            ret = cfg.getProductName();
        } else if (key.equals("loggerdaemonport")) {
            ret = cfg.getLastErrorCode();
        } else if (key.equals("logginglocalpath")) {
            ret = cfg.getResolvedLogDirectory();
        }
        return ret;
    }

    /**
     * Starts, or leaves alone, the validation job for one wizard session. A missing jobId returns
     * an error object; otherwise the answer is always {"success":true}, even when nothing was
     * queued. A stored job that is running or not yet frozen is kept; an absent or frozen one is
     * replaced by a new job built from a temporary configuration stored for the user. When a job
     * is to be created, a missing user, type or path, or a non-numeric port number, makes org.json
     * throw JSONException to the caller.
     */
    public String startSearchJob(String jsonStr) throws JSONException {
        final String atFunc = "startSearchJob";
        JSONObject res = new JSONObject();
        JSONObject json = new JSONObject(jsonStr);
        // The check comes first so a request without jobId fails softly instead of throwing from
        // getString.
        if (!json.has("jobId")) {
            res.put("error", "Parameters did not include jobId.");
            return res.toString();
        }
        // Null for an unknown jobId; null never matches the running job and fails the next test
        // too, so it goes to the enqueue branch.
        LogfileValidationJob lsj = jobs.get(json.getString("jobId"));

        AbstractJob runningJqd = jobQueue.getInstance().getCurrentRunningData();
        // Reference comparison: the queue's current job must be this exact stored instance, not
        // just another job of the same kind.
        if (runningJqd != null && runningJqd == lsj) {
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc,
                    "Job is already running!, do nothing");
            }
        } else if (lsj != null && !lsj.isFrozen()) {
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc,
                    "Job has finished running, or is in queue, do nothing");
            }
        } else {
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc,
                    "Adding job to Queue");
            }
            // Stores a temporary configuration keyed by user; optional fields default to null,
            // dateformat -1, syslog false, portnumber -1, porttype "udp" and an empty filter. The
            // isEmpty test turns {"portnumber":""} into -1 instead of letting getInt throw.
            // getTypeValue with "name" returns the type unchanged, so the type string itself is
            // passed.
            cfsCfgMaster.xmgr.addTemp(
                    json.getString("user"), (String) getTypeValue(json.getString("type"), "name"),
                    json.getString("path"),
                    json.has("port") ? json.getString("port") : null,
                    json.has("database") ? json.getString("database") : null,
                    json.has("username") ? json.getString("username") : null,
                    json.has("password") ? json.getString("password") : null,
                    json.has("dateformat") ? json.getInt("dateformat") : -1,
                    json.has("syslog") ? json.getBoolean("syslog") : false,
                    (json.has("portnumber") && !json.getString("portnumber").isEmpty())
                        ? json.getInt("portnumber") : -1,
                    json.has("porttype") ? json.getString("porttype") : "udp",
                    json.optString("syslogFilter", ""));
            // Reads back the temporary configuration just stored for this user; if it is null no
            // job is queued, yet the method still reports success.
            xmlLogfiles temp = cfsCfgMaster.xmgr.getTemp(json.getString("user"));
            if (temp != null) {
                LogfileValidationJob newLsj;
                // Syslog-enabled sources get a job built from the temporary configuration; others
                // get a generic validation job with no preset log list.
                if (temp.isSyslogEnabled()) {
                    newLsj = new SyslogLogfilesJob(temp);
                } else {
                    newLsj = new LogfileValidationJob(CfsData.cfsConfig, null, false);
                }
                newLsj.setOwner(json.getString("user"));
                // The status message holds the type name here, and createLogfileConfiguration
                // later falls back to it as the alias.
                newLsj.setStatusMessage((String) getTypeValue(json.getString("type"), "name"));
                newLsj.setUseTempLogs(true);
                // The warning is non-zero only once compressed files in the path add up to more
                // than 41219000 bytes; see getCompressedLogSize for how the total is cut off.
                // getSearchJobData reports it only while the job is running.
                newLsj.setSizeWarning(getCompressedLogSize(
                                json.getString("type"), json.getString("path"), 41219000L));
                // The job is queued before it is put in jobs, so a status request arriving between
                // these two lines finds no job for this id.
                jobQueue.getInstance().enqueue(newLsj, true);
                jobs.put(json.getString("jobId"), newLsj);
            }
        }
        res.put("success", true);
        return res.toString();
    }

    /**
     * Removes the entry first, so the jobId is forgotten whether or not the job could be stopped;
     * only a job that is not frozen is cancelled, and an unknown jobId does nothing.
     */
    public void cancelSearchJob(String jobId) {
        final String atFunc = "cancelSearchJob";
        LogfileValidationJob lsj = jobs.remove(jobId);
        if (lsj != null) {
            if (!lsj.isFrozen()) {
                lsj.cancelJob();
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc,
                        "Cancelled logfile search job!");
                }
            } else {
                if (lsj.getValidCount() > 0) {
                }
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc,
                        "Logfile search job already finished!");
                }
            }
        }
    }

    /**
     * Returns the job's own JSON plus running and status fields, or "{}" for an unknown jobId.
     * Status is chosen in order: this job is the running one; any job of the logfiles type is
     * queued; otherwise complete. compress_warning is added only in the running case. Any
     * exception is logged and whatever was built so far is returned.
     */
    public String getSearchJobData(String jobId) {
        final String atFunc = "getSearchJobData";
        JSONObject res = new JSONObject();
        LogfileValidationJob lsj = jobs.get(jobId);
        if (lsj != null) {
            try {
                res = lsj.toJson();
                res.put("running", false);

                AbstractJob runningJqd = jobQueue.getInstance().getCurrentRunningData();
                if (runningJqd != null && runningJqd == lsj) {
                    res.put("status", "Searching for valid log files.");
                    res.put("running", true);
                    res.put("compress_warning", lsj.getSizeWarning());
                } else if (jobQueue.getInstance().isJobEnqueued(JobDefaults.getLogfilesType())) {
                    res.put("status", "The job is in the queue.");
                } else {
                    res.put("status", "Validation process complete. Click 'Next' Button to continue.");
                    res.put("currentFile", "All sources have been checked.");
                }
            } catch (Exception e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                        "ERROR:(" + e + ")");
                }
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, atFunc, e);
                }
            }
        }
        return res.toString();
    }

    /**
     * Starts from the resolved log directory and takes the path of the first configuration whose
     * alias has no array data entry; with no such configuration, or none at all, the log directory
     * is returned.
     */
    public String getProxyLoggingPath() {
        String txt = CfsData.cfsConfig.getResolvedLogDirectory();
        for (xmlLogfiles xl : cfsCfgMaster.xmgr.getXmlLogfiles()) {
            if (array.getInstance().arrayDataGet(xl.aliasGet()) == null) {
                txt = xl.pathGet();
                break;
            }
        }
        return txt;
    }

    /**
     * Looks up one configuration by uid and answers alias, type or path, matched ignoring case;
     * type is turned into its display name. An unknown uid or name returns null.
     */
    public String getConfigurationValue(String uid, String name) {
        String ret = null;
        xmlLogfiles xl = cfsCfgMaster.xmgr.getXmlLogfiles(uid);
        if (xl != null) {
            if (name.equalsIgnoreCase("alias")) {
                ret = xl.aliasGet();
            } else if (name.equalsIgnoreCase("type")) {
                ret = getTypeOfProxyDisplayName(xl.typeOfProxyGet());
            } else if (name.equalsIgnoreCase("path")) {
                ret = xl.pathGet();
            }
        }
        return ret;
    }

    /**
     * For an existing uid returns the stored path and syslog settings with syslogCapable true; for
     * an unknown uid, such as a new configuration, returns the default port and port type plus the
     * type's include-line pattern as the filter. The type argument is used only in that second
     * branch, where path, syslogEnabled and syslogCapable are absent.
     */
    public String getPathConfigurationValues(String uid, String type) throws JSONException {
        JSONObject res = new JSONObject();
        xmlLogfiles xl = cfsCfgMaster.xmgr.getXmlLogfiles(uid);
        if (xl != null) {
            res.put("path", xl.pathGet());
            res.put("syslogEnabled", xl.isSyslogEnabled());
            res.put("syslogPort", xl.syslogPortGet());
            res.put("syslogPortType", xl.syslogPortTypeGet().name());
            res.put("syslogCapable", true);
            res.put("syslogFilter", xl.syslogFilterGet());
        } else {
            LogfileConfiguration lc = LogConfigurationEngine.getInstance().getConfiguration(type);
            // A throwaway xmlLogfiles is built only to read its default syslog port and port type.
            xmlLogfiles temp = new xmlLogfiles();
            res.put("syslogPort", temp.syslogPortGet());
            res.put("syslogPortType", temp.syslogPortTypeGet().name());
            // The raw value is a regex string; escape its double quotes.
            res.put("syslogFilter", lc != null && lc.includeLinePatternGet() != null
                        ? lc.includeLinePatternGet().replace("\"", "\\\"") : "");
        }
        return res.toString();
    }

    /**
     * Answers per-type properties by name, ignoring case; an unknown name returns null. isDbType
     * gives a Boolean, defaultPath is null for an unknown type, defaultDateFormat is always 0,
     * dateFormatConfigurable is always false and name echoes the type. Callers cast the result, as
     * startSearchJob does with (String) for name.
     */
    public Object getTypeValue(String type, String name) {
        Object ret = null;

        if (name.equalsIgnoreCase("isDbType")) {
            LogfileConfiguration lc = LogConfigurationEngine.getInstance().getConfiguration(type);
            ret = (lc != null && lc instanceof DatabaseConfiguration);
        } else if (name.equalsIgnoreCase("defaultPath")) {
            LogfileConfiguration lc = LogConfigurationEngine.getInstance().getConfiguration(type);
            if (lc != null) {
                ret = lc.defaultPathGet();
            }
        } else if (name.equalsIgnoreCase("defaultDateFormat")) {
            ret = 0;
        } else if (name.equalsIgnoreCase("name")) {
            ret = type;
        } else if (name.equalsIgnoreCase("dateFormatConfigurable")) {
            ret = false;
        }
        return ret;
    }

    /**
     * True only when the feature flags' path validator accepts the directory and it lists at least
     * one file; && stops early, so a rejected path is never listed.
     */
    public final boolean checkDirectory(String directory) {
        return cfsCfgMaster.featureFlags.getPathValidator().test(directory)
               && !LogfileUtils.listFiles(directory).isEmpty();
    }

    /**
     * Only a new configuration, marked by uid "-1", can be a duplicate; an edit always returns
     * false. type, path and uid are read before that test, so a missing one throws JSONException
     * even for edits, while a missing dateformat is passed as -1.
     */
    public final boolean isDuplicateConfig(String jsonStr) throws JSONException {
        JSONObject json = new JSONObject(jsonStr);
        String type = json.getString("type");
        String path = json.getString("path");
        int df = json.has("dateformat") ? json.getInt("dateformat") : -1;
        String uid = json.getString("uid");

        // && short-circuits, so duplicateCheck runs only for new configurations.
        return (uid.equals("-1")
                && cfsCfgMaster.xmgr.duplicateCheck(type, path, df, type));
    }

    /**
     * Returns 0 for database types and when compressed files stay within the limit; otherwise
     * returns the running total of compressed file sizes at the moment it first exceeds the limit,
     * without summing the rest. With limit 100 and compressed files of 60 and 50 bytes it returns
     * 110; with 60 and 30 it returns 0. Files that are not compressed are never counted.
     */
    private final long getCompressedLogSize(String type, String path, long limit) {
        long ret = 0;
        if (!isLogConfigDbType(type)) {
            Vector<String> v = LogfileUtils.listFiles(path);
            long total = 0;
            for (int i = 0; i < v.size(); i++) {
                String filename = v.get(i);
                // Each listed name is joined to the directory with the platform separator before
                // the compression check and size lookup.
                String fullPath = path + utilProductPaths.getFileSeparator() + filename;
                if (CompressedFileHelper.isFileCompressed(fullPath)) {
                    total += LogfileUtils.getFileSize(fullPath);
                    if (total > limit) {
                        ret = total;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * True only when the job exists, its owner's temporary configuration still exists and that
     * configuration has a valid log. After createLogfileConfiguration removes both the job and the
     * temporary configuration, it returns false for that jobId.
     */
    public final boolean isLogfileConfigSuccess(String jobId) {
        boolean suc = false;
        LogfileValidationJob lsj = jobs.get(jobId);
        if (lsj != null) {
            xmlLogfiles xl = cfsCfgMaster.xmgr.getTemp(lsj.getOwner());
            if (xl != null) {
                suc = xl.anyValidLogs();
            }
        }
        return suc;
    }

    /**
     * Sets wc.syslog.udp.maxsize in service/additional.params under the root directory, loading
     * the file first so its other properties are kept, then reloads dynamic properties. If the
     * file is absent a new one is written holding just this key. Failures are logged locally and
     * through ErrorReporter; a successful save is reported through ErrorReporter.logInfo.
     */
    @Deprecated
    private void updateSyslogUdpBufferSize(int newBuffSize) {
        final String atFunc = "updateSyslogUdpBufferSize";
        Properties props = new Properties();
        Path param = Paths.get(utilProductPaths.getRootDirectory(), "service", "additional.params");
        if (Files.exists(param)) {
            try (FileInputStream fis = new FileInputStream(param.toFile())) {
                props.load(fis);
            } catch (Exception e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, "updateSyslogUdpBufferSize",
                                               String.format("ERROR: Unable to load"
                                                       + " existing prop file (%s)."
                                                       + " Do not update buffer size. %s", param,
                                                             e));
                }
                ErrorReporter.getInstance().logError("System", ErrorReporter.LogLevel2.DEFAULT,
                        String.format("ERROR: Unable to load existing prop file (%s)."
                                + " Do not update buffer size to %d. %s", param, newBuffSize, e));
                // Stops before writing, so an unreadable file is not overwritten by a properties
                // set holding only the buffer size.
                return;
            }
        }
        props.setProperty("wc.syslog.udp.maxsize", Integer.toString(newBuffSize));
        try (FileOutputStream fos = new FileOutputStream(param.toFile())) {
            props.store(fos, null);
            ErrorReporter.getInstance().logInfo("System", ErrorReporter.LogLevel2.DEFAULT,
                    String.format("Updated syslog UDP buffer size to %d", newBuffSize));
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "updateSyslogUdpBufferSize",
                                           String.format("ERROR: Unable to save prop file (%s)."
                                                                 + " %s", param, e));
            }
            ErrorReporter.getInstance().logError("System", ErrorReporter.LogLevel2.DEFAULT,
                    String.format("ERROR: Unable to save prop file (%s) with buffer size %d."
                            + " %s", param, newBuffSize, e));
        }
        // Runs after the save attempt whether it succeeded or failed; only the load failure above
        // returns before this.
        cfs.loadDynamicProperties();
    }

    /**
     * Opens each handler on the syslog forwarder with the same protocol, port, SSL and compression
     * settings, in the collection's order. An IOException for one handler is logged as a system
     * event and to the error log, and the remaining handlers are still attempted.
     */
    @Deprecated
    private void registerSyslogHandlers(Forwarder.Protocol protocol, int port, boolean ssl,
                                        boolean useCompression, Collection<SyslogEventConsumer> handlers,
                                        PortEvent.PortEventType type) {
        final String atFunc = "registerSyslogHandlers";
        handlers.stream().forEachOrdered(h -> {
            try {
                ServiceLocator.getSyslogForwarder(DeviceAddress.fourSerial)
                             .open(protocol, port, ssl, useCompression, h, type);
            } catch (IOException e) {
                loggingEvent.systemError("ERROR:unable to register syslog action \""
                        + h.toString() + "\" on " + protocol + ":" + port + "." + e);
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                            "ERROR:unable to register syslog action \""
                                    + h.toString() + "\" on " + protocol + ":" + port + "." + e);
                    logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, atFunc, e);

                }
            }
        });
    }

    /**
     * Passes each handler with the event type to the forwarder's accepts method and then resets
     * it. Both calls sit in one try, so when accepts throws that handler is not reset; the error
     * is logged and the loop goes on with the next handler.
     */
    @Deprecated
    private void unregisterSyslogHandlers(Collection<SyslogEventConsumer> handlers, PortEvent.PortEventType type) {
        final String atFunc = "registerSyslogHandlers";
        handlers.stream().forEach(h -> {
            try {
                ServiceLocator.getSyslogForwarder(DeviceAddress.fourSerial).accepts(h, type);
                h.reset();
            } catch (IOException e) {
                loggingEvent.systemError("ERROR:unable to unregister syslog action \""
                        + h.toString() + "\"." + e);
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                            "ERROR:unable to register syslog action \"" + h.toString() + "\"." + e);
                    logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, atFunc, e);

                }
            }
        });
    }

    /**
     * Saves the configuration prepared by a search job. The job and its owner's temporary
     * configuration are both removed at the start, so each jobId can be saved once; an unknown
     * jobId or a missing temporary configuration does nothing. uid "-1" or no uid adds a new
     * configuration, any other uid edits that one. The configuration file is written afterwards
     * and, on an array primary with secondaries, sent to every member.
     */
    @Deprecated
    public void createLogfileConfiguration(String jsonStr) throws JSONException {
        final String atFunc = "createLogfileConfiguration";
        JSONObject json = new JSONObject(jsonStr);
        LogfileValidationJob lsj = jobs.remove(json.getString("jobId"));
        if (lsj != null) {
            xmlLogfiles newcfg = cfsCfgMaster.xmgr.deleteTemp(lsj.getOwner());
            if (newcfg != null) {
                // Without an alias field the job's status message, which startSearchJob set to the
                // type name, becomes the alias; a supplied alias is trimmed before invalid HTML
                // characters are removed.
                String newAlias = StringUtils.removeInvalidHtmlChars(
                        (json.has("alias") ? json.getString("alias").trim() : lsj.getStatusMessage()));
                if (newAlias.length() > MAX_ALIAS) {
                    newAlias = newAlias.substring(0, (MAX_ALIAS - 1));
                }
                // Syslog configurations need their path to exist; a failure to create it is only
                // logged, and saving continues.
                if (newcfg.isSyslogEnabled() && !Files.exists(Paths.get(newcfg.pathGet()))) {
                    try {
                        Files.createDirectories(Paths.get(newcfg.pathGet()));
                    } catch (IOException e) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                                               "ERROR: Unable to create required directories for "
                                                       + newcfg.pathGet() + ". " + e);
                        }
                    }
                }
                String uid = (json.has("uid") ? json.getString("uid") : "-1");
                // One specific syslog type, received over UDP, sets the UDP buffer property to
                // 8192 before the configuration is stored.
                if (newcfg.isSyslogEnabled()
                        && Forwarder.Protocol.UDP == newcfg.syslogPortTypeGet()
                        && "Check Point Syslog R80.10".equals(newcfg.typeOfProxyGet())) {
                    updateSyslogUdpBufferSize(8192);
                }
                // A new configuration gets its alias through validateAlias before it is added; its
                // syslog listeners are opened only when both syslog and the configuration itself
                // are enabled.
                if (uid.equals("-1")) {
                    newcfg.aliasSet(cfsCfgMaster.xmgr.validateAlias(newAlias));
                    cfsCfgMaster.xmgr.add(newcfg);
                    if (newcfg.isSyslogEnabled() && newcfg.isConfigEnabled()) {
                        registerSyslogHandlers(newcfg.syslogPortTypeGet(),
                                               newcfg.syslogPortGet(),
                                               newcfg.isSyslogSsl(),
                                               newcfg.isSyslogCompressed(),
                                               newcfg.getSyslogHandlers(),
                                               PortEvent.PortEventType.CONFIG_ADDED);
                    }
                } else {
                    xmlLogfiles oldcfg = cfsCfgMaster.xmgr.getXmlLogfiles(uid);
                    // An unknown uid returns before write(), and the job and temporary
                    // configuration removed above are not put back.
                    if (oldcfg == null) {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                                "ERROR: Unable to find previous config: " + uid);
                        }
                        return;
                    } else {
                        // The stored alias is kept unless the requested one differs, in which case
                        // the requested one goes through validateAlias.
                        String realAlias = oldcfg.aliasGet();
                        if (!oldcfg.aliasGet().equals(newAlias)) {
                            realAlias = cfsCfgMaster.xmgr.validateAlias(newAlias);
                            if (logging.getInstance().pdebugReady()) {
                                logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc,
                                    "Changing alias name from (" + oldcfg.aliasGet()
                                    + "), to (" + realAlias + ")");
                            }
                        }
                        // Old handlers are unregistered here, before either branch below registers
                        // new ones.
                        if (oldcfg.isSyslogEnabled()) {
                            unregisterSyslogHandlers(oldcfg.getSyslogHandlers(),
                                                     PortEvent.PortEventType.CONFIG_CHANGE);
                        }
                        // When equals holds, the stored object is kept and only alias and syslog
                        // settings are copied onto it before setSyslogHandlers rebuilds its
                        // handlers; registration then also requires the old configuration to be
                        // enabled. Otherwise the new object replaces the old one.
                        if (newcfg.equals(oldcfg)) {
                            oldcfg.aliasSet(realAlias);
                            oldcfg.syslogEnabledSet(newcfg.isSyslogEnabled());
                            oldcfg.syslogPortSet(newcfg.syslogPortGet());
                            // syslogPortTypeSet takes a string, so the protocol enum is passed
                            // through toString.
                            oldcfg.syslogPortTypeSet(newcfg.syslogPortTypeGet().toString());
                            oldcfg.syslogSslSet(newcfg.isSyslogSsl());
                            oldcfg.syslogCompressedSet(newcfg.isSyslogCompressed());
                            oldcfg.syslogFilterSet(newcfg.syslogFilterGet());
                            oldcfg.setSyslogHandlers();
                            if (newcfg.isSyslogEnabled() && oldcfg.isConfigEnabled()) {
                                registerSyslogHandlers(oldcfg.syslogPortTypeGet(),
                                                       oldcfg.syslogPortGet(),
                                                       oldcfg.isSyslogSsl(),
                                                       oldcfg.isSyslogCompressed(),
                                                       oldcfg.getSyslogHandlers(),
                                                       PortEvent.PortEventType.CONFIG_CHANGE);
                            }
                        } else {
                            // The replacement inherits the old uid, so lookups by that uid still
                            // find the configuration after the delete and add.
                            newcfg.uidSet(oldcfg.uidGet());
                            newcfg.aliasSet(realAlias);
                            newcfg.setSyslogHandlers();
                            // Delete runs before add because both objects now carry the same uid.
                            cfsCfgMaster.xmgr.delete(oldcfg.uidGet());
                            cfsCfgMaster.xmgr.add(newcfg);
                            if (newcfg.isSyslogEnabled()) {
                                registerSyslogHandlers(newcfg.syslogPortTypeGet(),
                                                       newcfg.syslogPortGet(),
                                                       newcfg.isSyslogSsl(),
                                                       newcfg.isSyslogCompressed(),
                                                       newcfg.getSyslogHandlers(),
                                                       PortEvent.PortEventType.CONFIG_CHANGE);
                            }
                        }
                    }
                }
                // Both the add and the edit paths reach this write; the early return for an
                // unknown uid does not.
                cfsCfgMaster.xmgr.write();
                // Only an array primary with secondaries pushes the whole configurations file to
                // the members.
                if (array.getInstance().hasSecondaries()
                        && cfsCfgMaster.featureFlags.isArrayPrimary()) {
                    LogfileRemoteCommands commands = new LogfileRemoteCommands();
                    Collection<String> members = array.getInstance().arraysCommGet();
                    commands.sendConfigurationsFileTo(members);
                }
            }
        }
    }

    /**
     * Lower-cases the type, then keeps only ASCII digits (codes 48 to 57) and lower-case letters
     * (97 to 122), dropping spaces, punctuation and any other character. For example "Squid 3.x"
     * becomes "squid3x", and an input with none of these characters yields an empty string.
     */
    public static String convertTypeToFilename(String cfg) {
        StringBuffer s = new StringBuffer();
        char ch;
        String t = cfg.toLowerCase();

        for (int i = 0; i < t.length(); i++) {
            ch = t.charAt(i);
            if ((ch > 47 && ch < 58) || (ch > 96 && ch < 123)) {
                s.append(ch);
            }
        }
        return s.toString();
    }

    /**
     * Returns wizard type names sorted case-insensitively, each mapped to itself in a
     * LinkedHashMap so iteration keeps that order. A repeated name makes toMap call the merge
     * function, which throws IllegalStateException.
     */
    public Map<String, String> getLogfileTypes() {
        return LogConfigurationEngine.getInstance().getWizardConfigNamesSorted().stream()
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .collect(Collectors.toMap(Function.identity(), Function.identity(), (u, v) -> {
                throw new IllegalStateException(String.format("Duplicate key %s", u));
            }, LinkedHashMap::new));
    }

    /**
     * Uses the name of the log source for key. A name equal to "all", ignoring case, returns every
     * configuration as uid to alias; any other name returns one entry, the uid found for that
     * alias mapped to the alias.
     */
    public String getLogfileConfigurations() throws JSONException {
        JSONObject json = new JSONObject();
        String alias = ServiceLocator.getLogSource(key).getName();

        if (alias.equalsIgnoreCase("all")) {
            for (xmlLogfiles xl : cfsCfgMaster.xmgr.getXmlLogfiles()) {
                json.put(xl.uidGet(), xl.aliasGet());
            }
        } else {
            json.put(cfsCfgMaster.xmgr.getUidFromAlias(alias), alias);
        }
        return json.toString();
    }

    /**
     * Returns true when a validation job is already queued, or when clear is true and one was just
     * queued; with clear false it never queues anything and only reports. When auto search is on
     * and the array has secondaries, a newly queued local search is also requested on the members.
     */
    public static final boolean searchNewLogfiles(boolean clear) {
        boolean searching = false;
        if (!jobQueue.getInstance().isJobEnqueued(JobDefaults.getLogfilesType())) {
            if (clear) {
                LogfileValidationJob newJob = new LogfileValidationJob(CfsData.cfsConfig, null, false);
                jobQueue.getInstance().enqueue(newJob, true);
                searching = true;
                if (cfsCfgMaster.featureFlags.isAutoSearchEnabled()
                        && array.getInstance().hasSecondaries()) {
                    LogfileRemoteCommands commands = new LogfileRemoteCommands();
                    Collection<String> c = array.getInstance().arraysCommGet();
                    commands.searchNewLogfiles(c);
                }
            }
        } else {
            searching = true;
        }
        return searching;
    }

    /**
     * Returns the member holding a configuration: "all" stays "all", an array-type configuration
     * with that uid yields its path, used as the member name, and anything else, including an
     * unknown uid, yields the local member's unique name.
     */
    private static String getLogfileServer(String uid) {
        String server = array.getInstance().localGet().uniqueNameGet();
        if (!uid.equals("all")) {
            for (xmlLogfiles xl : cfsCfgMaster.xmgr.getXmlLogfiles()) {
                if ((xl.uidGet().equals(uid)) && (xl.isArray())) {
                    server = xl.pathGet();
                    break;
                }
            }
        } else {
            server = "all";
        }
        return server;
    }

    /**
     * Builds a JSON array with one entry for this server and one per remote member. The local
     * entry comes from getLogfiles unless a restriction targets another member. Remote members are
     * asked only when this node has secondaries and is neither array primary nor member, and the
     * config restriction is honoured only in that role. Members that return nothing get a
     * placeholder entry. Any exception is logged and the array built so far is returned.
     */
    public final String getLogfilesForArray(HashMap<String, String> map) {
        JSONArray jsonArr = new JSONArray();
        String cfg = "all";
        ArrayList<String> members = new ArrayList<>(array.getInstance().arraysCommGet());
        try {
            // Check for configuration restrictions
            boolean restrict = false;
            if (!cfsCfgMaster.featureFlags.isArrayPrimary()
                    && !cfsCfgMaster.featureFlags.isArrayMember() && map.containsKey("config")) {
                // A config held by another member restricts the request: the member list shrinks
                // to that one and the local entry is skipped. For example, config resolving to
                // "node2" on "node1" queries only node2.
                cfg = getLogfileServer(map.get("config"));
                if (!cfg.equals("all") && !cfg.equals(array.getInstance().localGet().uniqueNameGet())) {
                    restrict = true;
                    members.clear();
                    members.add(cfg);
                }
            }
            // only get our own data if we are not in a restricted config or
            // config is all
            if (!restrict) {
                JSONObject tmpjo = new JSONObject(getLogfiles(map));
                jsonArr.put(tmpjo);
            }
            // grab remote systems data
            if (array.getInstance().hasSecondaries()
                    && !cfsCfgMaster.featureFlags.isArrayPrimary()
                    && !cfsCfgMaster.featureFlags.isArrayMember() && (restrict || cfg.equals("all"))) {
                // Remote calls use a copy of the request with config forced to "all", so each
                // member returns all of its own configurations.
                Map<String, Map<String, Object>> data = getArrayLogsForScreen(members, map);
                for (String s : members) {
                    if ((data == null) || (data.get(s) == null)) {
                        // org.json accepts single-quoted JSON, so this placeholder marks a member
                        // that returned nothing.
                        String tmp = "{'member':" + s + ",'nodata':true}";
                        JSONObject tmp2 = new JSONObject(tmp);
                        jsonArr.put(tmp2);
                        continue;
                    } else {
                        Map<String, Object> mapData = data.get(s);
                        // A member reply without a logfiles key adds no entry at all.
                        if (mapData.containsKey("logfiles")) {
                            String tmp = (String) mapData.get("logfiles");
                            JSONObject tmp2 = new JSONObject(tmp);
                            jsonArr.put(tmp2);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getLogfilesForArray",
                        "ERROR:" + e);
            }
        }
        return jsonArr.toString();
    }

    /**
     * Copies the request so the caller's map keeps its config value, forces config to "all" and
     * asks the listed members through LogfileRemoteCommands; the result maps member name to its
     * reply.
     */
    private Map<String, Map<String, Object>> getArrayLogsForScreen(Collection<String> members,
                                                          HashMap<String, String> map) {
        HashMap<String, String> map2 = new HashMap<>(map);
        map2.put("config", "all");
        LogfileRemoteCommands commands = new LogfileRemoteCommands();
        return commands.getRemoteLogs(members, map2);
    }
    /**
     * Same shape as getLogfilesForArray, with local data from getLogsForImport. Here a config
     * restriction applies in any role, while remote members are still queried only on a node with
     * secondaries that is neither array primary nor member.
     */
    public final String getUnimportedLogsForArray(HashMap<String, String> map) {
        final String atFunc = "getUnimportedLogsForArray";
        JSONArray jsonArr = new JSONArray();
        String cfg = "all";
        ArrayList<String> members = new ArrayList<>(array.getInstance().arraysCommGet());
        try {
            // Check for configuration restrictions
            boolean restrict = false;
            if (map.containsKey("config")) {
                cfg = getLogfileServer(map.get("config"));
                if (!cfg.equals("all") && !cfg.equals(array.getInstance().localGet().uniqueNameGet())) {
                    restrict = true;
                    members.clear();
                    members.add(cfg);
                }
            }
            // only get our own data if we are not in a restricted config or
            // config is all
            if (!restrict) {
                JSONObject tmpjo = new JSONObject(getLogsForImport(map));
                jsonArr.put(tmpjo);
            }
            // grab remote systems data
            if ((array.getInstance().hasSecondaries())
                    && (restrict || cfg.equals("all"))
                    && !cfsCfgMaster.featureFlags.isArrayPrimary()
                    && !cfsCfgMaster.featureFlags.isArrayMember()) {
                // Since each array member can have a different configuration
                // name, we need to send a corresponding config uid to each
                // member.
                JSONObject jo = new JSONObject();
                // Each array-type configuration maps its alias to its uid; getLogsForImport on the
                // member looks itself up by unique name in this object to pick the uid for
                // checkbox values.
                for (xmlLogfiles logs : cfsCfgMaster.xmgr.getXmlLogfiles()) {
                    if (logs.isArray()) {
                        jo.put(logs.aliasGet(), logs.uidGet());
                    }
                }
                // Writes into the caller's map, so configuids remains there after the call.
                map.put("configuids", jo.toString());
                Map<String, Map<String, Object>> remote = getArrayLogsForScreen(members, map);
                for (String s : members) {
                    if ((remote == null) || (remote.get(s) == null)) {
                        String tmp = "{'member':'" + s + "','nodata':true}";
                        JSONObject tmp2 = new JSONObject(tmp);
                        jsonArr.put(tmp2);
                        continue;
                    } else {
                        Map<String, Object> mapData = remote.get(s);
                        if (mapData.containsKey("logfiles")) {
                            String logJson = (String) mapData.get("logfiles");
                            JSONObject tmp2 = new JSONObject(logJson);
                            jsonArr.put(tmp2);
                        }
                    }
                }
            }

        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                        "ERROR:" + e);
            }
        }
        return jsonArr.toString();
    }
    /**
     * Same shape as getUnimportedLogsForArray but with getLogsForDelete for the local entry; the
     * config restriction again applies in any role.
     */
    public final String getImportedLogsForArray(HashMap<String, String> map) {
        final String atFunc = "getImportedLogsForArray";
        JSONArray jsonArr = new JSONArray();
        String cfg = "all";
        ArrayList<String> members = new ArrayList<>(array.getInstance().arraysCommGet());
        try {
            // Check for configuration restrictions
            boolean restrict = false;
            if (map.containsKey("config")) {
                cfg = getLogfileServer(map.get("config"));
                if (!cfg.equals("all") && !cfg.equals(array.getInstance().localGet().uniqueNameGet())) {
                    restrict = true;
                    members.clear();
                    members.add(cfg);
                }
            }
            // only get our own data if we are not in a restricted config or
            // config is all
            if (!restrict) {
                JSONObject tmpjo = new JSONObject(getLogsForDelete(map));
                jsonArr.put(tmpjo);
            }
            // grab remote systems data
            if ((array.getInstance().hasSecondaries())
                    && !cfsCfgMaster.featureFlags.isArrayPrimary()
                    && !cfsCfgMaster.featureFlags.isArrayMember() && (restrict || cfg.equals("all"))) {
                // Since each array member can have a different configuration
                // name, we need to send a corresponding config uid to each
                // member.
                JSONObject jo = new JSONObject();
                for (xmlLogfiles logs : cfsCfgMaster.xmgr.getXmlLogfiles()) {
                    if (logs.isArray()) {
                        jo.put(logs.aliasGet(), logs.uidGet());
                    }
                }
                // Sends the alias to uid map for array-type configurations, which getLogsForDelete
                // on each member reads by its own unique name; the caller's map keeps this key
                // afterwards.
                map.put("configuids", jo.toString());
                Map<String, Map<String, Object>> remote = getArrayLogsForScreen(members, map);
                for (String s : members) {
                    if ((remote == null) || (remote.get(s) == null)) {
                        String tmp = "{'member':'" + s + "','nodata':true}";
                        JSONObject tmp2 = new JSONObject(tmp);
                        jsonArr.put(tmp2);
                        continue;
                    } else {
                        Map<String, Object> mapData = remote.get(s);
                        if (mapData.containsKey("logfiles")) {
                            String logJson = (String) mapData.get("logfiles");
                            JSONObject tmp2 = new JSONObject(logJson);
                            jsonArr.put(tmp2);
                        }
                    }
                }
            }

        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                        "ERROR:" + e);
            }
        }
        return jsonArr.toString();
    }

    /**
     * Builds the display listing of logs per configuration. Defaults are validity "valid", config
     * "all" and timeframe "7-D". Array-type configurations and configurations not matching the uid
     * are skipped. Each configuration gets either a logfile_status reason or a list of logs.
     * Validity "valid" shows only good logs, "invalid" only invalid or tampered ones, and any
     * other value both. A JSONException is logged and the object built so far is returned.
     */
    private static String getLogfiles(HashMap<String, String> map) {
        final String atFunc = "getLogfiles";
        JSONObject res = new JSONObject();
        String validity = "valid";
        String uid = "all";
        String timeframe = "7-D";
        boolean noconfigs = false;

        arrayData a = array.getInstance().localGet();
        if (map.containsKey("validity")) {
            validity = map.get("validity");
        }
        if (map.containsKey("config")) {
            uid = map.get("config");
        }
        if (map.containsKey("timeframe")) {
            timeframe = map.get("timeframe");
        }
        if (logging.getInstance().pdebugReady()) {
            logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc,
                    "Getting " + validity + " logfiles in configuration (" + uid + ") for timeframe "
                            + timeframe);
        }
        try {
            // returns true if a search is already in progress
            boolean searching = searchNewLogfiles(false);
            String arrayMemberName = a.uniqueNameGet()
                    + (a.isPrimary() ? " (primary)" : " (secondary)");
            res.put("searching", searching);
            // With no configurations only searching and no_configs are returned, without a configs
            // array.
            if (cfsCfgMaster.xmgr.isEmpty()) {
                noconfigs = true;
                res.put("no_configs", noconfigs);
            }
            if (!noconfigs) {
                JSONArray configs = new JSONArray();
                for (xmlLogfiles xl : cfsCfgMaster.xmgr.getXmlLogfiles()) {
                    // Times are shown in the zone getTimezoneId returns for the configuration,
                    // with the system default passed as fallback.
                    ZoneId zoneId = xl.getTimezoneId(ZoneId.systemDefault());
                    JSONObject config = new JSONObject();
                    if ((!uid.equalsIgnoreCase("all") && !uid.equalsIgnoreCase(xl.uidGet()))
                            || xl.isArray()) {
                        continue;
                    }
                    String alias = xl.aliasGet();
                    // On arrays of more than one member the alias gets the member name and role;
                    // alias "Web" on primary member "node1" reads "Web node1 (primary)".
                    if (array.getInstance().sizeGet() > 1) {
                        alias = alias + " " + arrayMemberName;
                    }
                    List<LogfileImportData> lfi = xl.getSortedUtilLogfileDataIterator();
                    int lfv = 0;
                    int impute = 0;
                    String reason = "EMPTY";
                    String style = "OK";
                    config.put("section", alias);
                    config.put("type", getTypeOfProxyDisplayName(xl.typeOfProxyGet()));
                    config.put("path", xl.pathGet());
                    // Reasons are tried in order: disabled configuration, no files at all, no
                    // valid files in valid mode, no invalid files in invalid mode. A lack of
                    // invalid logs is styled OK rather than ERROR.
                    if (!xl.isConfigEnabled()) {
                        reason = "config_disabled";
                        style = "ERROR";
                    } else if (lfi.isEmpty()) {
                        reason = "no_files";
                        style = "ERROR";
                    } else if (validity.equalsIgnoreCase("valid") && !xl.anyValidLogs()) {
                        reason = "no_valid_files";
                        style = "ERROR";
                    } else if (validity.equalsIgnoreCase("invalid") && !xl.anyInvalidLogs()) {
                        reason = "no_invalid_files";
                        style = "OK";
                    } else {
                        JSONArray logs = new JSONArray();
                        for (LogfileImportData ll : lfi) {
                            String sm = null; // start time
                            String em = null; // end time
                            String da = ll.getStatusName().toLowerCase();
                            JSONObject jo = new JSONObject();
                            String lfn = ll.getName();
                            String tooltip = "";
                            // Names over 30 characters keep the full name as tooltip and show the
                            // shortened one.
                            if (ll.getName().length() > 30) {
                                tooltip = lfn;
                                lfn = getTruncatedLogfileName(lfn);
                            }
                            // Invalid or tampered logs are dropped in valid mode; otherwise they
                            // show "error" for both times and count as shown.
                            if (ll.isInvalid() || ll.isTampered()) {
                                if (validity.equalsIgnoreCase("valid")) {
                                    continue;
                                }
                                sm = em = "error";
                                lfv++;
                            } else {
                                if (validity.equalsIgnoreCase("invalid")) {
                                    continue;
                                }
                                // A first recorded time of 0 shows as "***".
                                sm = (ll.getFirstRecordedTime() == 0) ? "***"
                                     : Instant.ofEpochMilli(ll.getFirstRecordedTime())
                                              .atZone(zoneId).format(DATETIME_FORMATTER);

                                if (ll.getLastRecordedTime() == 0) {
                                    em = "***";
                                } else {
                                    long endRecordedTime = ll.getLastRecordedTime();
                                    // Logs whose last record is older than the cutoff
                                    // TimeUtils.parseTimeframe gives for the timeframe are
                                    // skipped, and impute remembers that some were; a log with
                                    // last time 0 is never skipped here, and timeframe "all" turns
                                    // the filter off.
                                    if (!timeframe.equalsIgnoreCase("all")
                                            && endRecordedTime
                                            < TimeUtils.parseTimeframe(timeframe)) {
                                        impute = 1;
                                        continue;
                                    }
                                    em = Instant.ofEpochMilli(ll.getLastRecordedTime())
                                            .atZone(zoneId).format(DATETIME_FORMATTER);

                                }

                                // New or updated logs show "pending" while a validation job is
                                // queued and "TBD" otherwise; old logs show "valid". A log in no
                                // known state is logged and left out.
                                if (ll.isNew() || ll.isUpdated()) {
                                    da = (searching == true ? "pending" : "TBD");
                                    lfv++;
                                } else if (ll.isOld()) {
                                    da = "valid";
                                    lfv++;
                                } else if (ll.isInvalid() || ll.isTampered()) {
                                    da = "invalid";
                                    lfv++;
                                } else {
                                    if (logging.getInstance().perrReady()) {
                                        logging.getInstance().perr(CURRENT_CLASS_NAME,
                                                atFunc, "ERROR: Unknown state ("
                                                        + ll.toString() + ")");
                                    }
                                    continue;
                                }
                            }
                            jo.put("filename", lfn);
                            jo.put("tooltip_text", tooltip);
                            jo.put("start_time", sm);
                            jo.put("stop_time", em);
                            jo.put("status", da);
                            jo.put("log_id", ll.getSuffix() + " / " + ll.getUid());
                            jo.put("bytes", "" + ll.getUncompressedBytes());
                            logs.put(jo);
                        }
                        // The logs array is attached only when at least one log was counted.
                        if (lfv > 0) {
                            config.put("logs", logs);
                        }
                        // With nothing shown, a timeframe cut gives a WARNING
                        // no_files_for_timeframe and anything else an ERROR no_files.
                        if (lfv == 0 && impute == 1) {
                            reason = "no_files_for_timeframe";
                            style = "WARNING";
                        } else if (lfv == 0) {
                            reason = "no_files";
                            style = "ERROR";
                        }
                    }
                    // "EMPTY" is the sentinel for no problem, so configurations that listed logs
                    // carry no status fields.
                    if (!reason.equals("EMPTY")) {
                        config.put("logfile_status", reason);
                        config.put("status_class", style);
                    }
                    configs.put(config);
                }
                res.put("configs", configs);
            }
        } catch (JSONException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc, "ERROR:" + e);
            }
        }
        return res.toString();
    }

    /**
     * Marks invalid logs, of all configurations for "all" in any case or of one configuration, as
     * updated, and queues a validation job over just those logs unless a logfiles job is already
     * queued. Statuses are changed even when no job is queued. The uid must name an existing
     * configuration or be "all", since an unknown uid leaves xl null before its iterator is read.
     */
    public final void revalidateLogs(String uid) {
        final String atFunc = "revalidateLogs";
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                "Selected logfile configuration (" + uid + ")");
        }
        Vector<LogfileImportData> v;
        if (uid.equalsIgnoreCase("all")) {
            v = cfsCfgMaster.xmgr.getSortedInvalidLogsVector();
        } else {
            xmlLogfiles xl = cfsCfgMaster.xmgr.getXmlLogfiles(uid);
            v = new Vector<>();
            for (LogfileImportData lfi : xl.getSortedInvalidLogsIterator()) {
                v.add(lfi);
            }
        }
        for (int i = 0; i < v.size(); i++) {
            v.get(i).setStatusUpdated();
        }
        if (!jobQueue.getInstance().isJobEnqueued(JobDefaults.getLogfilesType())) {
            LogfileValidationJob newJob = new LogfileValidationJob(cfg, v, false);
            // The compressed-file cache is cleared only when a job is actually queued.
            CompressedFileHelper.clearCache();
            jobQueue.getInstance().enqueue(newJob, true);
        }
    }

    // Gets the configured delete constraint, using "3-M" when it is not set
    public final String importDataDeleteConstraintGet() {
        // "NOT SET" is what scheduleDeleteData stores when deletion is disabled, so a disabled
        // schedule reads back as "3-M" here.
        String constraint = cfg.getImportDataDeleteConstraint();
        return (constraint.equals("NOT SET") ? "3-M" : constraint);
    }

    /**
     * Builds the listing of imported logs for the delete screen and other screens. Defaults are
     * config "all" and timeframe "1-W"; a screenname containing "delete" reverses the timeframe
     * filter. Array-type configurations are skipped only when this node has secondaries. Each
     * listed log carries a delete value that deleteImportedLogs can split back into uid and path.
     */
    private static String getLogsForDelete(HashMap<String, String> map) {

        String uid = (map.containsKey("config") ? map.get("config") : "all");
        String timeframe = (map.containsKey("timeframe") ? map.get("timeframe") : "1-W");

        // map.get is tested for null before contains, so a missing screenname means it is not the
        // delete screen.
        boolean isScreenDelete = (map.get("screenname") != null)
                                 && (map.get("screenname").contains("delete"));

        String uidConfig = null;
        // A member reached from the array finds its own uid under its unique name; a malformed
        // object or a missing name leaves uidConfig null, logged at debug level, and log suffixes
        // are used instead.
        if (map.containsKey("configuids")) {
            try {
                JSONObject jo = new JSONObject(map.get("configuids"));
                uidConfig = jo.getString(array.getInstance().localGet()
                            .uniqueNameGet());
            } catch (JSONException e) {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(CURRENT_CLASS_NAME,
                            "getLogsForImport", "ERROR: Invalid config uid"
                                    + " conversion JSON string. ("
                                    + map.get("configuids") + ").");
                }
            }
        }
        if (logging.getInstance().pdebugReady()) {
            logging.getInstance().pdebug(CURRENT_CLASS_NAME,
                    "getLogsForDelete", "Getting imported logs for config ("
                            + uid + "), and time filter (" + timeframe + ")");
        }

        boolean hasLogs = false;
        JSONObject res = new JSONObject();
        boolean searching = searchNewLogfiles(false);

        try {
            res.put("searching", searching);
            // With no configurations only searching and no_configs are returned.
            if (cfsCfgMaster.xmgr.isEmpty()) {
                res.put("no_configs", true);
            } else {
                JSONArray configs = new JSONArray();
                JSONObject config = null;
                String cfgName = null;
                arrayData a = array.getInstance().localGet();

                for (xmlLogfiles xl : cfsCfgMaster.xmgr.getXmlLogfiles()) {

                    if (xl == null) {
                        configs.put(config);
                        continue;
                    }

                    if ((!uid.equalsIgnoreCase("all")) && (!uid.equalsIgnoreCase(xl.uidGet()))) {
                        continue;
                    }

                    // Array-type configurations are listed here only when this node has no
                    // secondaries.
                    if (xl.isArray() && array.getInstance().hasSecondaries()) {
                        continue;
                    }

                    config = new JSONObject();
                    String sm = null;
                    String ds = "";
                    String statusClass = "";

                    // format the section header name (config name for
                    // primary/standalone)
                    // or config name + hostname + (primary/secondary)
                    if (array.getInstance().sizeGet() > 1) {
                        cfgName = xl.aliasGet()
                                  + " - "
                                  + a.uniqueNameGet()
                                  + " ("
                                  + (a.isPrimary() ? "primary" : "secondary") + ")";
                    } else {
                        cfgName = xl.aliasGet();
                    }

                    config.put("section", cfgName);
                    config.put("type", getTypeOfProxyDisplayName(xl.typeOfProxyGet()));
                    config.put("path", xl.pathGet());

                    boolean hasLogsForTimeframe = false;

                    // Reasons in order: no logs at all, then no import data; otherwise the
                    // imported logs are listed.
                    if (!xl.anyLogs()) {
                        ds = "no_files";
                        statusClass = "ERROR";
                    } else if (!xl.anyImportData()) {
                        ds = "logs_not_imported";
                        statusClass = "ERROR";
                    } else {
                        JSONArray logs = new JSONArray();
                        for (LogfileImportData ll : xl.getSortedUtilLogfileDataIterator()) {
                            // skip logs without import times
                            if (ll.getFirstImportedTime() == 0
                                    || ll.getLastImportedTime() == 0) {
                                continue;
                            }

                            // Logs lacking either import time were skipped above; the import date
                            // alone decides the timeframe filter, and timeframe "all" turns it
                            // off.
                            long dateImportedMs = ll.getDateImported();
                            if ((!timeframe.equalsIgnoreCase("all"))) {
                                // With cutoff T, the delete screen skips a log imported at T+1 and
                                // keeps one imported at T-1; other screens keep the T+1 log and
                                // skip the T-1 one. A log imported exactly at T is kept on both.
                                long sTime = TimeUtils.parseTimeframe(timeframe);

                                // the delete screen keeps logs imported before the cutoff,
                                // other screens keep logs imported after it
                                if (isScreenDelete && dateImportedMs > sTime) {
                                    continue;
                                } else if (!isScreenDelete && dateImportedMs < sTime) {
                                    continue;
                                }
                            }

                            // Set once any log passes, so later filtered logs do not undo it.
                            hasLogsForTimeframe = true;

                            sm = TimeUtils.formatTimestamp(ll.getFirstImportedTime(),
                                                           Locale.ENGLISH);
                            String em = TimeUtils.formatTimestamp(ll.getLastImportedTime(),
                                                                  Locale.ENGLISH);
                            String dateImportedStr =
                                    TimeUtils.formatTimestamp(ll.getDateImported(),
                                                              Locale.ENGLISH);
                            String lfn = ll.getName();
                            String tooltip = "";
                            if (lfn.length() > 30) {
                                tooltip = lfn;
                                lfn = getTruncatedLogfileName(lfn);
                            }

                            // checkbox value: config uid (or log suffix) and full path
                            String vn = ((uidConfig == null ? ll.getSuffix() : uidConfig) + "_"
                                         + ll.getFullPath());
                            // A "removed" status, in any case, gets an asterisk appended, so
                            // "Removed" becomes "Removed*".
                            String di = (ll.getStatusName().equalsIgnoreCase("removed")
                                         ? ll.getStatusName().concat("*") : ll.getStatusName());

                            // The delete value is the uid or suffix, an underscore, then the full
                            // path; deleteImportedLogs splits on the first underscore only, so
                            // "12_/logs/a_b.log" yields uid "12" and path "/logs/a_b.log".
                            JSONObject jo = new JSONObject();
                            jo.put("logname", lfn);
                            jo.put("tooltip_text", tooltip);
                            jo.put("start_time", sm);
                            jo.put("stop_time", em);
                            jo.put("date_imported", dateImportedStr);
                            jo.put("delete", vn);
                            jo.put("status", di);
                            jo.put("log_id", ll.getSuffix() + " / " + ll.getUid());
                            jo.put("bytes", "" + ll.getUncompressedBytes());

                            logs.put(jo);
                        }
                        // logs is attached even when the timeframe filtered every log out, leaving
                        // an empty array.
                        config.put("logs", logs);
                    }

                    // The timeframe note is set first and ds, when set by the earlier checks,
                    // overwrites it; no_files and logs_not_imported always win since those paths
                    // never set hasLogsForTimeframe.
                    if (!hasLogsForTimeframe) {
                        config.put("logs_status", "no_files_for_timeframe");
                        config.put("status_class", "OK");
                    }
                    if ((ds != null) && (!ds.equals(""))) {
                        config.put("logs_status", ds);
                        config.put("status_class", statusClass);
                    }
                    configs.put(config);
                }
                res.put("configs", configs);
            }
        } catch (JSONException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getLogsForDelete",
                        "ERROR:" + e);
            }
        }
        return res.toString();
    }

    /**
     * Builds the JSON describing, per configuration, the logs that can be
     * imported.
     */
    private static String getLogsForImport(HashMap<String, String> map) {

        // Defaults are config "all" and timeframe "all"; configuids is read the same way as in
        // getLogsForDelete.
        String uid = (map.containsKey("config") ? map.get("config") : "all");
        String timeframe = (map.containsKey("timeframe") ? map.get("timeframe") : "all");

        String uidConfig = null;
        if (map.containsKey("configuids")) {
            try {
                JSONObject jo = new JSONObject(map.get("configuids"));
                uidConfig = jo.getString(array.getInstance().localGet()
                    .uniqueNameGet());
            } catch (JSONException e) {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(CURRENT_CLASS_NAME,
                        "getLogsForImport", "ERROR: Invalid config uid"
                            + " conversion JSON string. ("
                            + map.get("configuids") + ").");
                }
            }
        }

        if (logging.getInstance().pdebugReady()) {
            logging.getInstance().pdebug(CURRENT_CLASS_NAME, "getLogsForImport",
                "Getting logs from config (" + uid + "), for time filter ("
                + timeframe + ")");
        }

        boolean hasLogs = false;
        JSONObject res = new JSONObject();

        // searchNewLogfiles(false) never queues a job here; it only reports whether one is queued.
        boolean searching = searchNewLogfiles(false);

        try {
            res.put("searching", searching);
            if (cfsCfgMaster.xmgr.isEmpty()) {
                res.put("no_configs", true);
            } else {
                arrayData a;
                String cfgName;
                JSONObject config;
                a = array.getInstance().localGet();
                JSONArray configs = new JSONArray();
                for (xmlLogfiles xl : cfsCfgMaster.xmgr.getXmlLogfiles()) {

                    if (xl == null) {
                        continue;
                    }

                    if ((!uid.equalsIgnoreCase("all"))
                        && (!uid.equalsIgnoreCase(xl.uidGet()))) {
                            continue;
                    }

                    // Array-type configurations are always skipped here, whatever the node's role.
                    if (xl.isArray()) {
                        continue;
                    }

                    ZoneId procZoneId = xl.getTimezoneId(ZoneId.systemDefault());
                    config = new JSONObject();
                    String sm = null;
                    String ds = null;
                    String statusClass = null;

                    // format the section header name (config name for
                    // primary/standalone)
                    // or config name + hostname + (primary/secondary)
                    if (array.getInstance().sizeGet() > 1) {
                        cfgName = xl.aliasGet()
                                  + " - "
                                  + a.uniqueNameGet()
                                  + " ("
                                  + (a.isPrimary() ? "primary" : "secondary") + ")";
                    } else {
                        cfgName = xl.aliasGet();
                    }

                    config.put("section", cfgName);
                    config.put("type", getTypeOfProxyDisplayName(xl.typeOfProxyGet()));
                    config.put("path", xl.pathGet());

                    // Reasons in order: disabled configuration, no files, no valid logs; otherwise
                    // the logs still to import are listed.
                    if (!xl.isConfigEnabled()) {
                        ds = "config_disabled";
                        statusClass = "ERROR";
                    } else if (!xl.anyFiles()) {
                        ds = "no_files";
                        statusClass = "ERROR";
                    } else if (!xl.anyValidLogs()) {
                        ds = "no_valid_files";
                        statusClass = "ERROR";
                    } else {
                        List<LogfileImportData> lfi = xl.getLogsToImport();
                        Set<String> newLogs = new HashSet<>();
                        // Collect the logs whose import state is looked up in the job queue;
                        // only these get a checkbox value.
                        LocalDateTime dateNow = LocalDateTime.now().withHour(0).withMinute(0)
                                                             .withSecond(0).withNano(0);
                        // The delay rule is bypassed when checking is enabled and a paired agent
                        // exists for the alias, or when delayed import is off. Otherwise only logs
                        // whose last record is not after today's local midnight are kept, so on
                        // day D a log last written at D 09:00 gets no checkbox.
                        boolean onlyCheckExistingAgent =
                            (!cfsCfgMaster.featureFlags.isCheckDisabled()
                             && ServiceLocator.getPairingService(DeviceAddress.fourSerial)
                                             .findByHost(xl.aliasGet()).isPresent());
                        lfi.stream()
                           .filter(l -> {
                               return (onlyCheckExistingAgent
                                       || !cfsCfgMaster.featureFlags.isDelayedImport()
                                       || !LocalDateTime.ofInstant(
                                           Instant.ofEpochMilli(l.getLastRecordedTime()),
                                           ZoneId.systemDefault()).isAfter(dateNow));
                           })
                           .forEach(l -> newLogs.add(l.getFullPath()));
                        if (!newLogs.isEmpty()) {
                            jobQueue.getInstance().getMissingImportLognames(newLogs);
                        }
                        Iterator<LogfileImportData> iter = lfi.iterator();
                        // An empty import list means every log was already imported, which is
                        // reported as OK.
                        if (!iter.hasNext()) {
                            ds = "all_files_imported";
                            statusClass = "OK";
                        } else {
                            JSONArray logs = new JSONArray();
                            boolean logsForTimeframe = false;
                            long sTime = TimeUtils.parseTimeframe(timeframe);
                            while (iter.hasNext()) {
                                // apply the timeframe filter
                                LogfileImportData ll = iter.next();
                                // A log is listed when its last record is at or after the
                                // timeframe cutoff.
                                if (sTime <= ll.getLastRecordedTime()) {
                                    // The start column uses the importing start time rather than
                                    // the first recorded time.
                                    sm = (Instant.ofEpochMilli(ll.getImportingStartTime()))
                                        .atZone(procZoneId).format(DATETIME_FORMATTER);
                                    String em = (Instant.ofEpochMilli(ll.getLastRecordedTime()))
                                        .atZone(procZoneId).format(DATETIME_FORMATTER);

                                    String vn = ((uidConfig == null ? ll.getSuffix() : uidConfig)
                                                 + "_" + ll.getFullPath());

                                    String lfn = ll.getName();
                                    String tooltip = "";
                                    if (lfn.length() > 30) {
                                        tooltip = lfn;
                                        lfn = getTruncatedLogfileName(lfn);
                                    }

                                    // Logs not among the candidates get a null checkbox; org.json
                                    // put with a null value removes the key, so such entries have
                                    // no checkbox field.
                                    if (!newLogs.contains(ll.getFullPath())) {
                                        vn = null;
                                    }
                                    JSONObject jo = new JSONObject();
                                    jo.put("logname", lfn);
                                    jo.put("tooltip_text", tooltip);
                                    jo.put("start_time", sm);
                                    jo.put("stop_time", em);
                                    jo.put("checkbox", vn);
                                    jo.put("status", ll.getStatusName());
                                    logs.put(jo);
                                    logsForTimeframe = true;
                                }
                            }
                            // Logs appear only when one passed the timeframe test; otherwise an OK
                            // no_files_for_timeframe note is set.
                            if (logsForTimeframe) {
                                config.put("logs", logs);
                            } else {
                                config.put("logs_status", "no_files_for_timeframe");
                                config.put("status_class", "OK");
                            }
                        }
                    }
                    // ds is non-null only from the three reason checks or the all-imported case.
                    if (ds != null) {
                        config.put("logs_status", ds);
                        config.put("status_class", statusClass);
                    }
                    configs.put(config);
                }
                res.put("configs", configs);
            }
        } catch (JSONException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getLogsForImport",
                        "ERROR:" + e);
            }
        }
        return res.toString();
    }

    /**
     * Queues deletion of imported data for entries of the form uid_path. Local configurations get
     * one delete job per metric index present, the base one always, and their paths feed a single
     * verifier job. Array-type configurations also queue local jobs for the mapped local file and
     * collect names per member path, and each member is then sent one remote delete request.
     * Entries without a path part are skipped; entries whose data cannot be found are logged and
     * skipped.
     */
    public final void deleteImportedLogs(ArrayList<String> lognames) {
        final String atFunc = "deleteImportedLogs";
        loggingEvent.importData("Number of imported files selected for deletion"
                                    + " \"" + lognames.size() + "\"");
        if (lognames.size() > 0) {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, "deleteImportedLogs",
                    "Selected logs for deletion are :");
            }
            Set<String> proxyRoles = new HashSet<>();
            Map<String, List<String>> jobsByPath = new HashMap<>();
            for (String val : lognames) {
                // Splitting with limit 2 keeps underscores inside the path: "7_/a/b_c.log" gives
                // "7" and "/a/b_c.log".
                String[] tie = val.split("_", 2);
                String uid = tie[0];
                String lfn = null;
                if (tie.length > 1) {
                    lfn = tie[1];
                }
                // Deletions run as "admin"; account values stay empty and the indexes absent when
                // the uid is unknown, though the lookup by uid below still runs.
                String userName = "admin";
                String accountName = "";
                String accountCode = "";
                Optional<String> baseIndex = Optional.empty();
                Optional<String> baseConnectionIndex = Optional.empty();
                Optional<String> basePaloAltoIndex = Optional.empty();
                Optional<String> baseFortiGateIndex = Optional.empty();
                LogfileImportData ld = null;
                boolean isO365 = false;
                if (lfn == null) {
                    continue;
                }
                xmlLogfiles xl = cfsCfgMaster.xmgr.getXmlLogfiles(uid);
                if (xl != null) {
                    accountName = ServiceLocator.getStorage(xl.getKey())
                                               .getTempDirectory();
                    accountCode = xl.getKey().getSerialNumber();
                    baseIndex = xl.getBaseMetricIndex();
                    baseConnectionIndex = xl.getBaseConnectionMetricIndex();
                    basePaloAltoIndex = xl.getBasePaloAltoMetricIndex();
                    baseFortiGateIndex = xl.getBaseFortiGateMetricIndex();
                    isO365 = xl.isO365();
                }
                if ((xl != null) && xl.isArray()) {
                    if (logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc,
                            "DELETION OF IMPORT FOR (" + lfn + ") is for ("
                            + xl.pathGet() + ")");
                    }
                    // Names are grouped by the configuration's path, used as the member name, so
                    // each member gets one request however many logs it has.
                    List<String> jobsForThisPath = jobsByPath.get(xl.pathGet());
                    if (jobsForThisPath == null) {
                        jobsForThisPath = new ArrayList<String>();
                        jobsByPath.put(xl.pathGet(), jobsForThisPath);
                    }
                    jobsForThisPath.add(lfn);
                    // map the log name to its local file name
                    String fileName = lfn;
                    // The remote name is mapped to a local file name and joined to the
                    // configuration's path to find the local import data; with no match the entry
                    // gets no local or verifier job, though its name is already queued for the
                    // member.
                    fileName = LogfileUtils.toLocalName(lfn);
                    String checkForLog = xl.pathGet() + utilProductPaths.getFileSeparator()
                                                           + fileName;
                    if (logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(CURRENT_CLASS_NAME, "deleteImportedLogs",
                                "Looking for log(" + checkForLog + ") in (" + xl.uidGet() + ")");
                    }
                    ld = cfsCfgMaster.xmgr.getUtilLogfileData(uid, checkForLog);
                    if (ld == null) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(CURRENT_CLASS_NAME, "deleteImportedLogs",
                                "ERROR: Invalid logfile (" + lfn + "). "
                                + "Local filename (" + checkForLog + ")");
                        }
                        continue;
                    }
                } else {
                    ld = cfsCfgMaster.xmgr.getUtilLogfileData(uid, lfn);
                }
                if (ld != null) {
                    // The base index job carries the configuration's isO365 flag; the optional
                    // extra index jobs below always pass false.
                    int error = ImportLogsJob.enqueueImportDeleteJob(ld, userName, accountName,
                                                                   accountCode, baseIndex, isO365);
                    if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                            "Job Queue status for adding delete job(" + error + ")");
                    }

                    // Each optional metric index the configuration defines gets its own delete job
                    // over the same log.
                    if (baseConnectionIndex.isPresent()) {
                        int connError = ImportLogsJob.enqueueImportDeleteJob(
                                                        ld, userName, accountName, accountCode,
                                                        baseConnectionIndex, false);
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                                "Job Queue status for adding delete connection job("
                                + connError + ")");
                        }
                    }

                    if (basePaloAltoIndex.isPresent()) {
                        int paloAltoError = ImportLogsJob.enqueueImportDeleteJob(
                            ld, userName, accountName, accountCode, basePaloAltoIndex, false);
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(
                                CURRENT_CLASS_NAME, atFunc,
                                "Job Queue status for adding delete palo alto job("
                                    + paloAltoError + ")");
                        }
                    }
                    if (baseFortiGateIndex.isPresent()) {
                        int fortiGateError = ImportLogsJob.enqueueImportDeleteJob(ld, userName,
                                                accountName, accountCode, baseFortiGateIndex, false);
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                                "Job Queue status for adding delete FortiGate job("
                                        + fortiGateError + ")");
                        }
                    }

                    // A set, so a path deleted under several indexes or entries is verified once.
                    proxyRoles.add(ld.toPath().toString());
                } else {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                                "ERROR: Could not obtain uld for (" + lfn + ")");
                    }
                }
            }
            // The verifier is queued only when at least one log was found locally; it needs key,
            // which only the address constructor sets.
            if (!proxyRoles.isEmpty()) {
                AbstractJob jqd = new LogMetricDeleteVerifierJob(ServiceLocator.getListenerHost(key),
                                                                  proxyRoles);
                int error = jobQueue.getInstance().enqueue(jqd, true);
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                        "Job Queue status for adding delete verifier (" + error + ")");
                }
            }
            for (Map.Entry<String, List<String>> entry : jobsByPath.entrySet()) {
                JobQueueCommands commands = new JobQueueCommands();
                // queueResult is expected to be a list of integers; a -1 in it marks a member that
                // could not queue the job, and a missing result counts as success.
                Map<String, Object> results = commands.deleteImportData(entry.getValue(), entry.getKey());
                Object obj = results.get("queueResult");
                ArrayList<Integer> errors = null;
                if (obj != null) {
                    errors = (ArrayList<Integer>) obj;
                }
                if ((errors != null) && errors.contains(-1)) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                                "ERROR: Could not send delete job to (" + entry.getKey()
                                + ") because remote machine could not enqueue job!");
                    }
                } else {
                    if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                                "OK: Sent delete job to (" + entry.getKey() + ")");
                    }
                    loggingEvent.system("Sent delete job (" + entry.getValue()
                                                    + ") to (" + entry.getKey() + ").");
                }
            }
        }
    }

    /**
     * Queues imports for entries of the form uid_path. Array-type entries are grouped by member
     * path and sent remotely, with no local job queued for them. Local entries are looked up,
     * sorted and queued one by one. Remote requests are sent before any local job is queued.
     */
    public final void importLogfiles(ArrayList<String> lognames) {
        final String atFunc = "importLogfiles";
        loggingEvent.importData("number of logs selected for import"
                                    + " \"" + lognames.size() + "\"");
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                "Selected logs for import are :");
        }
        List<LogfileImportData> data = new ArrayList<>();
        Map<String, List<String>> jobsByPath = new HashMap<>();
        for (String val : lognames) {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc, "(" + val + ")");
            }
            String[] tie = val.split("_", 2);
            // An entry without an underscore, such as "12", splits into one part and is rejected.
            if (tie.length < 2) {
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                        "ERROR: Invalid logfile selected. " + tie.length);
                }
                continue;
            }
            String uid = tie[0];
            String lfn = tie[1];
            xmlLogfiles xl = cfsCfgMaster.xmgr.getXmlLogfiles(uid);
            if ((xl != null) && (xl.isArray())) {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc, "IMPORT OF ("
                            + lfn + ") is for (" + xl.pathGet() + ")");
                }
                List<String> jobsForThisPath = jobsByPath.get(xl.pathGet());
                if (jobsForThisPath == null) {
                    jobsForThisPath = new ArrayList<String>();
                    jobsByPath.put(xl.pathGet(), jobsForThisPath);
                }
                jobsForThisPath.add(lfn);
                continue;
            }
            // An unknown uid or path gives null, which is logged and skipped.
            LogfileImportData ld = cfsCfgMaster.xmgr.getUtilLogfileData(uid, lfn);
            if (ld != null) {
                data.add(ld);
            } else {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                            "ERROR: Could not obtain uld for (" + lfn + ")");
                }
            }
        }
        for (Map.Entry<String, List<String>> entry : jobsByPath.entrySet()) {
            JobQueueCommands commands = new JobQueueCommands();
            Map<String, Object> results = commands.generateImportData(entry.getKey(), entry.getValue());
            Object obj = results.get("queueResult");
            ArrayList<Integer> errors = null;
            if (obj != null) {
                errors = (ArrayList<Integer>) obj;
            }
            // Same result convention as deleteImportedLogs: a -1 in queueResult means the member
            // could not queue the job.
            if ((errors != null) && errors.contains(-1)) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                            "ERROR: Could not send import job to (" + entry.getKey()
                            + ") because remote machine could not enqueue job!");
                }
            } else {
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                            "OK: Sent import job to (" + entry.getKey() + ")");
                }
                loggingEvent.system("Sent import job (" + entry.getValue() + ") to (" + entry
                        .getKey() + ").");
            }
        }
        // Sorting uses the natural order of LogfileImportData, so jobs are queued in that order
        // rather than in selection order.
        Collections.sort(data);
        for (LogfileImportData val : data) {
            // Every import is queued with the same fixed user names and true as the first
            // argument; the returned status is only logged.
            int error = ImportLogsJob.enqueueImportJob(true, val, "admin", "Admin");
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                    "Status for adding to queue (" + error + ")");
            }
        }
    }

    /**
     * Returns the three stored schedule values; a JSONException is logged and the object built so
     * far is returned.
     */
    public final String getScheduledImportsData() {
        JSONObject imports = new JSONObject();
        try {
            imports.put("import_data_time", cfg.getImportScheduleTime());
            imports.put("import_data_all", cfg.isTrialMode());
            imports.put("import_data_delete_time", cfg.getImportDeleteScheduleTime());
        } catch (JSONException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "getScheduledImportData",
                        "ERROR:" + e);
            }
        }
        return imports.toString();
    }

    /**
     * Stores the import schedule. The disabled value, compared ignoring case, sets time "-1" and
     * turns all-data off. Otherwise hourly stores "-2", and a daily time turns hour and AM/PM into
     * 0 to 23: 12 AM gives "0", 12 PM gives "12", 3 AM gives "3" and 3 PM gives "15". A missing
     * enable, ampm or xmlgenall where it is read throws inside the try, which logs it and skips
     * saving and the push to secondaries.
     */
    public final void scheduleImportData(HashMap<String, String> map) {
        final String atFunc = "scheduleImportData";
        try {
            if (map.get("enable").toLowerCase().equals(ReportConstants
                    .disabledValue().toLowerCase())) {
                cfg.importDataTimeSet("-1");
                cfg.importDataAllSet(false);
            } else {
                // A missing frequency defaults to "hour", which does not equal "hourly", so an
                // absent frequency means a daily schedule.
                boolean isHourly = "hourly".equalsIgnoreCase(
                        map.getOrDefault("frequency", "hour"));
                String hour = map.get("hour");
                String am_pm = map.get("ampm");

                int hour12 = IntParser.parseIntOr(-1, hour);

                if (isHourly) {
                    cfg.importDataTimeSet("-2");
                } else if (hour12 == 12) {
                    if (am_pm.equals(TimeUtils.AM)) {
                        cfg.importDataTimeSet("0");
                    } else {
                        cfg.importDataTimeSet("12");
                    }
                } else if (am_pm.equals(TimeUtils.AM)) {
                    cfg.importDataTimeSet(hour);
                } else {
                    // PM hours other than 12 add 12, so "7" PM is stored as "19".
                    cfg.importDataTimeSet(IntParser.formatIntOr("-1", 12 + hour12));
                }
                // xmlgenall must equal "all", ignoring case, to turn all-data on.
                if (map.get("xmlgenall").toLowerCase().equals("all")) {
                    cfg.importDataAllSet(true);
                } else {
                    cfg.importDataAllSet(false);
                }
            }
            // A failed store is only logged; the secondaries are told to reschedule either way.
            if (!cfg.putConfiguration()) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                            "ERROR: Could not store XML status information");
                }
            }
            if (array.getInstance().hasSecondaries()) {
                LogfileRemoteCommands hosts = new LogfileRemoteCommands();
                Collection<String> c = array.getInstance().arraysCommGet();
                hosts.scheduleLogfileImports(c);
            }
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                        "ERROR:XML status was not set or reset properly");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, atFunc, e);
            }
        }
    }

    /**
     * Stores the daily deletion schedule with the same hour and AM/PM conversion as
     * scheduleImportData but no hourly option. Disabling stores time "-1" and constraint "NOT
     * SET", which importDataDeleteConstraintGet reads back as "3-M". The timeframe is stored as
     * given, and a system event records the new time and constraint.
     */
    public final void scheduleDeleteData(HashMap<String, String> map) {
        final String atFunc = "scheduleDeleteData";
        try {
            if (map.get("enable").toLowerCase().equals(ReportConstants.disabledValue()
                                                                      .toLowerCase())) {
                cfg.importDataDeleteTimeSet("-1");
                cfg.importDataDeleteConstraintSet("NOT SET");
            } else {
                String hour = map.get("hour");
                String am_pm = map.get("ampm");

                int hour12 = IntParser.parseIntOr(-1, hour);

                cfg.importDataDeleteConstraintSet(map.get("timeframe"));

                if (hour12 == 12) {
                    if (am_pm.equals(TimeUtils.AM)) {
                        cfg.importDataDeleteTimeSet("0");
                    } else {
                        cfg.importDataDeleteTimeSet("12");
                    }
                } else if (am_pm.equals(TimeUtils.AM)) {
                    cfg.importDataDeleteTimeSet(hour);
                } else {
                    cfg.importDataDeleteTimeSet(IntParser.formatIntOr("-1", 12 + hour12));
                }

                loggingEvent.system("deletion of Import Data is scheduled for every day at " + cfg.getImportDeleteScheduleTime()
                        + " hrs and will remove data older than " + cfg.getImportDataDeleteConstraint());
            }
            if (!cfg.putConfiguration()) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                            "ERROR: Could not store XML status information");
                }
            }
            if (array.getInstance().hasSecondaries()) {
                LogfileRemoteCommands hosts = new LogfileRemoteCommands();
                Collection<String> c = array.getInstance().arraysCommGet();
                hosts.scheduleImportDataDelete(c);
            }
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                        "ERROR:XML status was not set or reset properly");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, atFunc, e);
            }
        }
    }

    /**
     * True only when the type name resolves to a database configuration; an unknown type gives
     * false.
     */
    public static final boolean isLogConfigDbType(String type) {
        LogfileConfiguration lc = LogConfigurationEngine.getInstance().getConfiguration(type);
        return (lc != null && lc instanceof DatabaseConfiguration);
    }

    /**
     * For an existing uid returns the stored path and, for database configurations, database,
     * port, user name and password with server always empty. For uid "-1" returns the type's
     * database defaults: server only when the config name contains "Express", port only when it is
     * not -1, and password always the placeholder "EMPTY". A non-database type gives "{}".
     */
    public String getLogfileConfigDbDefaultData(String type, String uid) throws JSONException {
        boolean isNew = uid.equals("-1");
        JSONObject res = new JSONObject();
        if (!isNew) {
            xmlLogfiles xl = cfsCfgMaster.xmgr.getXmlLogfiles(uid);
            if (xl != null) {
                res.put("path", xl.pathGet());
            }
            // instanceof is false for null, so an unknown uid yields "{}".
            if (xl instanceof xmlLogfilesDb) {
                xmlLogfilesDb xld = (xmlLogfilesDb) xl;
                res.put("server", "");
                res.put("database", xld.databaseGet());
                res.put("port", xld.portGet());
                res.put("username", xld.dbusernameGet());
                res.put("password", xld.dbpasswordGet());
            }
        } else {
            LogfileConfiguration lc = LogConfigurationEngine.getInstance().getConfiguration(type);
            if (lc instanceof DatabaseConfiguration) {
                DatabaseConfiguration dbc = (DatabaseConfiguration) lc;
                if (dbc.configNameGet().contains("Express")) {
                    res.put("server", "TMG/ISA");
                }
                if (dbc.defaultDatabaseGet() != null) {
                    res.put("database", dbc.defaultDatabaseGet());
                }
                if (dbc.defaultPathGet() != null) {
                    res.put("path", dbc.defaultPathGet());
                }
                if (dbc.defaultUsernameGet() != null) {
                    res.put("username", dbc.defaultUsernameGet());
                }
                if (dbc.defaultPortGet() != -1) {
                    res.put("port", dbc.defaultPortGet());
                }
                res.put("password", "EMPTY");
            }
        }
        return res.toString();
    }

    /**
     * On an array primary with secondaries, a configuration held by another member, found through
     * getLogfileServer, is first deleted on that member. Locally, any syslog handlers are
     * unregistered before the configuration is removed.
     */
    public final void deleteLogfileConfiguration(String uid) {
        if (array.getInstance().hasSecondaries()
                && cfsCfgMaster.featureFlags.isArrayPrimary()) {
            String name = getLogfileServer(uid);
            if (!array.getInstance().localGet().uniqueNameGet().equals(name)) {
                LogfileRemoteCommands commands = new LogfileRemoteCommands();
                commands.deleteLogfile(name, uid);
            }
        }
        xmlLogfiles xl = cfsCfgMaster.xmgr.getXmlLogfiles(uid);
        if ((xl != null) && xl.isSyslogEnabled()) {
            unregisterSyslogHandlers(xl.getSyslogHandlers(), PortEvent.PortEventType.CONFIG_REMOVED);
        }

        cfsCfgMaster.xmgr.delete(uid);
    }

    /**
     * Gets the download link of the reporter for this appliance.
     *
     * @return The first reachable download link, or the support page when none
     * is reachable. Null when a remote logging host is configured.
     */
    public final String getCyfinReporterUrlForAppliance() {
        // With no logger host, up to three links are built from one template and checked in turn:
        // major version plus 2, minor, patch and suffix; then the same without suffix; then
        // without suffix and with patch minus 1. If none exists the support page is used. Major
        // "5" with patch "3" puts 7 in the first slot and 2 in the third slot on the last try.
        final String atFunc = "getReporterLinkForAppliance";
        boolean valid = false;
        String url = null;

        String reporterLink = null;

        String temp_url = cfg.getLoggerHost();
        if (temp_url.equals("")) {
            String uvalue = "http://downloads.example/release/cyfin/win/v{0}{1}{2}{3}/c{0}{1}{2}{3}win.exe";

            int majVer = IntParser.parseIntOr(0, cfsCfgMaster.featureFlags
                                                             .getMajorVersion()) + 2;
            String minVer = cfsCfgMaster.featureFlags.getMinorVersion();
            Object beta = cfsCfgMaster.featureFlags.getPatchVersion();
            String plusMinus = (cfsCfgMaster.featureFlags.getVersionSuffix() == null ? ""
                              : cfsCfgMaster.featureFlags.getVersionSuffix());
            url = utilProperties.format(uvalue, new Object[] {majVer, minVer, beta, plusMinus});

            valid = UrlDownloader.doesUrlExist(url);
            if (valid) {
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc, "valid(" + url + ")");
                }
            } else {
                plusMinus = "";
                url = utilProperties.format(uvalue, new Object[] {majVer, minVer, beta, plusMinus});

                valid = UrlDownloader.doesUrlExist(url);
                if (valid) {
                    if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                                "valid(" + url + ")");
                    }
                } else {
                    beta = IntParser.parseIntOr(0, cfsCfgMaster.featureFlags
                                    .getPatchVersion()) - 1;
                    url = utilProperties.format(uvalue, new Object[] {majVer, minVer, beta, plusMinus});

                    valid = UrlDownloader.doesUrlExist(url);
                    if (valid) {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                                    "valid(" + url + ")");
                        }
                    } else {
                        // valid is forced true so the fallback page is returned whenever the host
                        // is empty and no link exists.
                        valid = true;
                        url = "http://support.example/support/cyfin/reporter/index.html";
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(CURRENT_CLASS_NAME, atFunc,
                                "no valid cyfin found. using failsafe(" + url + ")");
                        }
                    }
                }
            }
        }

        if (valid) {
            reporterLink = url;
        }
        return reporterLink;
    }

    /**
     * Applies remote logger settings from loggerhost, loggerweb, loggerfw and loggerfilter, where
     * "1" turns a flag on. An empty host turns both flags off; a host that does not resolve falls
     * back to the configured one. The setters always update cfg in memory, but storing, the
     * notifier change and the sniffer filter update happen only when host or flags changed. A
     * missing key throws to the caller.
     */
    public final void setApplianceLoggerSettings(HashMap<String, String> map) throws Exception {
        final String atFunc = "setApplianceLoggerSettings";
        String logginghost = map.get("loggerhost");
        // The bind address is derived from the requested host, and derived again if the host falls
        // back.
        String bindAddress = ServerDiscovery.getLocalFromRemote(logginghost);
        boolean web = map.get("loggerweb").equals("1");
        boolean fw = map.get("loggerfw").equals("1");
        String filter = map.get("loggerfilter");
        // An empty filter restores the sniffer's default; it is applied only when something
        // changed.
        if (filter.equals("")) {
            // restore to default sniffer
            filter = NetworkManager.getInstance().getNetwork().snifferGet().filterDefaultGet();
        }

        if (logginghost.equals("")) {
            // change both to false if no host specified
            web = false;
            fw = false;
        }

        // invalid host: fall back to the configured one
        else if (SystemUtils.getIpAddress(logginghost) == null) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                        "ERROR:invalid remote address(" + logginghost + ")");
            }
            logginghost = cfg.getLoggerHost();
            bindAddress = ServerDiscovery.getLocalFromRemote(logginghost);
        }

        // A change is any difference in host, in the firewall flag against isConnected or in the
        // web flag against isReady; the same host with both flags matching gives no change, so
        // nothing is stored although the setters below still run.
        boolean changes;

        // check if we changed anything
        if (logginghost.equals(cfg.getLoggerHost())
                && cfg.isConnected() == fw
                && cfg.isReady() == web) {
            changes = false;
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc, "changed(no)");
            }
        } else {
            changes = true;
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc, "changed(yes)");
            }
        }

        // fw and web are stored as the strings "true" or "false" through these two setters.
        cfg.setPathSeparator("" + fw);
        cfg.setConfigDirectory("" + web);

        // Either flag on with a host enables remote logging on port 7980 in mode 2; otherwise the
        // port becomes -1, mode 0 and bind address NOT_SET.
        if ((web || fw) && !logginghost.equals("")) { // both off otherwise
            cfg.setLoggerPort(7980);
            cfg.setLogMode(2);
            cfg.setBindAddress(bindAddress);
            cfg.setLogDirectory(logginghost);

            if (changes) {
                ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).open();
            }
        } else {
            cfg.setLoggerPort(-1);
            cfg.setLogMode(0);
            cfg.setBindAddress("NOT_SET");
            // The host is cleared only when empty, so a host with both flags off stays stored.
            if (logginghost.equals("")) {
                cfg.setLogDirectory("");
            }
            if (changes) {
                ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).close();
            }
        }

        if (logging.getInstance().pdebugReady()) {
            logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc,
                    "loggerDaemonPort(" + cfg.getLastErrorCode() + "),loggerWeb(" + cfg
                            .isReady() + "),loggerFirewall(" + cfg.isConnected() + ")");
        }

        if (changes) {
            if (!cfg.putConfiguration()) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                            "ERROR:Changes was not applied properly.");
                }
            }
        }

        // update sniffer filter when the settings changed
        if (changes) {
            try {
                NetworkManager.getInstance().getNetwork().snifferGet().filterSet(filter);
                // save the config after this manual change
                NetworkManager.getInstance().saveConfiguration();
            } catch (Exception err) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, atFunc, err);
                }
            }
        }
    }

    public final String getRemoteLoggingHost() {
        return cfg.getLoggerHost();
    }

    /**
     * Needs the logger feature flag, a getLastErrorCode() of 0 or more, and the web flag; a value
     * of -1 turns it off.
     */
    public final boolean isWebLoggerEnabled() {
        return (cfsCfgMaster.featureFlags.isLoggerFeatureEnabled()
                && cfg.getLastErrorCode() > -1 && cfg.isReady());
    }

    /**
     * Same tests as isWebLoggerEnabled but with the firewall flag from isConnected.
     */
    public final boolean isFirewallLoggerEnabled() {
        return (cfsCfgMaster.featureFlags.isLoggerFeatureEnabled()
                && cfg.getLastErrorCode() > -1 && cfg.isConnected());
    }

    /**
     * Switches local reception of logs from a remote appliance. logging "0" or an unparseable
     * value means off, stored as -1. The call returns early when mode and path already match. An
     * empty path stops all logging and clears the settings; otherwise the mode change decides
     * whether reception starts, stops or restarts, and then directory, port and notifier are
     * updated. Changes are stored at the end.
     */
    public final void setLocalLogger(HashMap<String, String> map) {
        final String atFunc = "setLocalLogger";
        String filename = map.get("logfilepath");
        int logmode = IntParser.parseIntOr(-1, map.get("logging"));
        if (logmode == 0) {
            logmode = -1;
        }

        // check if already configured
        if ((logmode == cfg.getLastErrorCode()) && (filename.equals(cfg.getResolvedLogDirectory()))) {
            return;
        }

        if (filename.equals("")) {
            // no storage directory: turn all logging off
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                    "ERROR:no logfile storage directory entered. ensure all logging is off");
            }
            logging.getInstance().stopProxyRemoteReceiverThread();
            ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).close();
            logging.getInstance().stopFirewall();
            cfg.setHelpDir("");
            cfg.setLogMode(0);
            cfg.setLoggerPort(-1);
        } else {
            // Turning on restarts firewall logging on the path, stops the receiver thread, waits
            // one second and starts it again, then adds a configuration for the received logs
            // under a fixed alias with type CFPROXY_PROXY and sets mode 1.
            if ((logmode > -1) && (cfg.getLastErrorCode() == -1)) {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc,
                        "Cyfin Reporter desires to receive log data from a CyBlock Appliance");
                }
                // start up the logging
                logging.getInstance().restartFirewall(filename);
                logging.getInstance().stopProxyRemoteReceiverThread();
                SystemUtils.sleepQuietly(1000L);
                logging.getInstance().startProxyRemoteReceiverThread(
                        cfsCfgMaster.featureFlags.getProxyName()
                                + " " + cfsCfgMaster.featureFlags.getProxyLabel(), filename);
                // register a logfile configuration for the received appliance logs
                if (cfsCfgMaster.featureFlags.isProxyMode()) {
                    cfsCfgMaster.xmgr.addOnly("CyBlock Appliance",
                                                    filename, CFPROXY_PROXY, 0);
                } else {
                    cfsCfgMaster.xmgr.addOnly("CyBlock Appliance",
                                                    filename, CFPROXY_PROXY, 0);
                }
                cfg.setLogMode(1);
            } else if ((logmode == -1) && (cfg.getLastErrorCode() > -1)) {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(CURRENT_CLASS_NAME, atFunc,
                        "Cyfin Reporter NO LONGER desires to"
                        + " receive log data from a CyBlock Appliance");
                }
                // Turning off stops the receiver and firewall logging and sets mode 0; the
                // directory, port and notifier are still updated below.
                logging.getInstance().stopProxyRemoteReceiverThread();
                logging.getInstance().stopFirewall();
                cfg.setLogMode(0);

            } else {
                // restart if already on
                logging.getInstance().restartFirewall(filename);
                cfg.setLogMode(1);

            }
            cfg.setHelpDir(filename);

            cfg.setLoggerPort(logmode);

            ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).open();
        }

        // Reached in every case past the early return; a failed store is only logged.
        if (!cfg.putConfiguration()) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, atFunc,
                    "ERROR:Changes were not applied properly.");
            }
        }
    }

    /**
     * False when the type is unknown.
     */
    public static boolean isSyslogEnabledForLogfileType(String typeOfProxyName) {
        LogfileConfiguration lc = LogConfigurationEngine.getInstance().getConfiguration(typeOfProxyName);
        boolean res = false;

        if (lc != null) {
            res = lc.isSyslogEnabled();
        }
        return res;
    }

    /**
     * Unknown types come back unchanged, so the raw key is shown when no configuration matches.
     */
    public static String getTypeOfProxyDisplayName(String typeOfProxyHk) {
        String ret = typeOfProxyHk;
        LogfileConfiguration lc = LogConfigurationEngine.getInstance().getConfiguration(ret);
        if (lc != null) {
            ret = lc.configNameGet();
        }
        return ret;
    }

    /**
     * Over 30 characters the first 31 are kept and "..." appended, so a 40-character name becomes
     * 34 characters; shorter names are returned unchanged.
     */
    private static String getTruncatedLogfileName(String name) {
        String truncated = name;
        if (name.length() > 30) {
            truncated = truncated.substring(0, 31) + "...";
        }
        return truncated;
    }

    /** Returns the given path if it is a directory, else the default log
        directory. */
    public static String getBrowseDirectory(String path) {
        // Paths.get can throw InvalidPathException for malformed input, which reaches the caller.
        String directory = utilProductPaths.getLogDirectory();
        if (path != null) {
            directory = Files.isDirectory(Paths.get(path)) ? path : directory;
        }
        return directory;
    }

    /**
     * Type key passed to addOnly for the received-log configuration; as a compile-time constant it
     * can be used above its declaration.
     */
    private static final String CFPROXY_PROXY = "proxy";

}
