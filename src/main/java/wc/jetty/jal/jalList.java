/*
 * Backs the web layer's URL-list features: manual list downloads, the Asia/standard list switch,
 * list version, embedded URL checking and automatic download settings. The shared listJobs map
 * links a session id to its manual download job. startManualDownload adds or reuses the entry, and
 * checkManualDownload reports progress and removes the entry once the job is cancelled or frozen.
 * Plugin settings are read and changed through listhackInterface's pluginCfgData. Changes that
 * must reach other array members go to secondaries through ArrayCommSender or JobQueueCommands.
 * Reset and version changes are queued as jobs, and the JSON result reports the job id.
 */
package wc.jetty.jal;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ArrayCommSender;
import unnamed.JobQueueCommands;
import unnamed.CfsData;
import unnamed.JobDefaults;
import unnamed.ResetNativeListJob;
import unnamed.ListVersionJob;
import unnamed.PluginRegistry;
import unnamed.PluginContract;
import unnamed.FileHelper;
import unnamed.FileOperations;

import wc.cf.server.cfsCfgMaster;
import wc.cf.server.jobQueueDataList;
import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;
import wc.utils.list.listhackInterface;
import wc.utils.list.nativeListPluginV7;
import wc.utils.list.pluginCfgData;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
 * Jetty AJAX Layer (JAL)<BR>
 * Javascript AJAX/JSON Support Layer.<BR>
 */
public class jalList {

    private final static String CURRENT_CLASS_NAME = "jalList";

    /**
     * Keyed by session id and shared across request threads. An entry is removed only when
     * checkManualDownload sees its job cancelled or frozen.
     */
    private static ConcurrentHashMap<String, jobQueueDataList> listJobs = new ConcurrentHashMap<String, jobQueueDataList>();

    /**
     * Request configuration data
     *
     * @param name
     *            : String specifying the key requested
     * @return the requested value, or null for an unknown key
     */
    public static final Object cfgGet(String name) {
        Object value = null;
        // Only "statusMessage" is recognized. Each call refreshes the status before reading
        // profilerFile.
        if (name.equals("statusMessage")) {
            CfsData.cfsConfig.refreshStatus();
            value = cfsCfgMaster.profilerFile;
        }
        return value;
    }

    /**
     * Returns true if the list status is in the error state.
     */
    public final static boolean isListError() {
        // List status codes are 3 for error, 2 for warning and 1 for OK. Any other value makes all
        // three checks false.
        return CfsData.cfsConfig.listStatusGet() == 3;
    }

    /**
     * Returns true if the list status is in the warning state.
     */
    public static boolean isListWarning() {
        return CfsData.cfsConfig.listStatusGet() == 2;
    }

    /**
     * Returns true if the list status is OK.
     */
    public static boolean isListOk() {
        return CfsData.cfsConfig.listStatusGet() == 1;
    }

    public String startManualDownload(String sessionId) {
        final String METHOD_NAME = "startManualDownload";

        try {
            JSONObject jsonOut = new JSONObject();
            jobQueueDataList rslt = listJobs.get(sessionId);
            // The session's job is reused only while it is not frozen and some list-type job is
            // still queued. The check is by type, not by this job, so any queued list job counts.
            // Otherwise a new job is queued and replaces the session's entry.
            if (rslt != null && !rslt.isFrozen() && jobQueue.getInstance().isJobEnqueued(JobDefaults.getListType())) {
                jsonOut.put("success", true);
            } else {
                rslt = new jobQueueDataList();
                jobQueue.getInstance().enqueue(rslt, true);
                listJobs.put(sessionId, rslt);
                // Send it to the secondaries
                if (array.getInstance().hasSecondaries()) {
                    JobQueueCommands jqComm = new JobQueueCommands();
                    // The same job object is also queued on every secondary.
                    jqComm.enqueueJob(array.getInstance().arraysCommGet(), rslt);
                }
                jsonOut.put("success", true);
            }

            return jsonOut.toString();
        } catch (Throwable t) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, METHOD_NAME, "ERROR: Submitting manual list download job." + sessionId);
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHOD_NAME, t);
            }
            return "{ \"error\" : \"Unable to queue download job.\" }";
        }
    }

    public String checkManualDownload(String sessionId) {
        final String METHOD_NAME = "checkManualDownload";

        JSONObject jsonOut = new JSONObject();
        boolean running = false;
        // failed starts true, so the no-session and cancelled outcomes both report failure.
        boolean failed = true;
        String status = "";
        try {
            jobQueueDataList rslt = listJobs.get(sessionId);
            if (rslt == null) {
                // The error code is recorded for the session and also returned as the status text.
                jalCommon.setErrorCode(sessionId, "session_002"); // no job found with the specified session
                status = "session_002";
            } else {
                if (rslt.isCancelled()) {
                    // Cancelled and frozen jobs are removed from the map, so the next check for
                    // this session returns session_002.
                    listJobs.remove(sessionId);
                    status = "Manual list download was canceled";
                } else if (rslt.isFrozen()) {
                    // A frozen job is treated as a finished, successful download.
                    listJobs.remove(sessionId);
                    status = "Examplecorp URL List is up-to-date";
                    failed = false;
                } else {
                    failed = false;
                    running = true;
                    status = "Still running";
                    // Progress fields are added only while the job is still running.
                    jsonOut.put("description", rslt.getDescriptionWithDependencies());
                    jsonOut.put("percentage", rslt.getPercent());
                    jsonOut.put("totalDownloads", rslt.getTotalDownloads());
                    jsonOut.put("currentDownload", rslt.getCurrentDownload());
                }
            }
            jsonOut.put("running", running);
            jsonOut.put("failed", failed);
            jsonOut.put("status", status);
        } catch (Throwable t) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, METHOD_NAME, "ERROR: Checking the manual download job." + sessionId);
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHOD_NAME, t);
            }
            // Double quotes are stripped from the exception text so they cannot end the JSON
            // string early.
            return "{ \"error\" : \"Exception: " + t.toString().replaceAll("\"", "") + "\" }";
        }
        return jsonOut.toString();
    }

    /**
     * Switch between the Asia and the standard URL list.
     *
     * @param data
     *            Map containing the data
     * @return true if successful
     */
    public boolean updateAsiaList(HashMap<String, String> data) {
        final String METHOD_NAME = "updateAsiaList";
        boolean result = false;

        // Requested state
        boolean currentState = data.get("urllistenabled") != null && data.get("urllistenabled").equals("1");

        try {
            pluginCfgData plugData = listhackInterface.getInstance().pluginCfgGet();
            // Native list plugins only set the flag and remote name and return true. This path
            // does not save the configuration, tell secondaries or reload the list.
            if (plugData.isNativeListPlugin()) {
                setAsiaListInUse(currentState, data.get("urllistfilename"));
                result = true;
            } else {

                boolean isAsia = plugData.pluginGet().isAsia();

                // Are we changing the state?
                boolean stateChange = !(isAsia == currentState);

                if (stateChange) {
                    if (isAsia) {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(CURRENT_CLASS_NAME, METHOD_NAME, "switching list from asia to standard.");
                        }

                        // String.replace swaps every occurrence of "asia" in the HTTP and FTP URLs
                        // for "standard". The other branch does the reverse.
                        plugData.remoteUrlSet(plugData.remoteUrlGet().replace("asia", "standard"));
                        plugData.remoteFtpSet(plugData.remoteFtpGet().replace("asia", "standard"));
                    } else {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(CURRENT_CLASS_NAME, METHOD_NAME, "switching list from standard to asia.");
                        }

                        plugData.remoteUrlSet(plugData.remoteUrlGet().replace("standard", "asia"));
                        plugData.remoteFtpSet(plugData.remoteFtpGet().replace("standard", "asia"));
                    }

                    // The plugin config is written only when the state actually changes.
                    listhackInterface.getInstance().writeConfig();
                }

                // Send the Asia flag to other array members
                if (stateChange) {
                    if (array.getInstance().hasSecondaries()) {
                        ArrayCommSender arrSender = new ArrayCommSender();
                        // The updated URLs are written into the caller's map, which is then sent
                        // to the secondaries.
                        data.put("httpUrl", plugData.remoteUrlGet());
                        data.put("ftpUrl", plugData.remoteFtpGet());
                        arrSender.sendListUrls(array.getInstance().arraysCommGet(), data);
                    }
                }

                // Save the config
                result = CfsData.cfsConfig.putConfiguration(3);

                if (!result) {
                    jalCommon.setErrorCode(data.get("session"), "cfg_001");
                } else {
                    // Good! lets re-init the list
                    if (stateChange) {
                        // The old list file is deleted before reloadList, and the reload result
                        // becomes the method's result.
                        FileHelper.delete(plugData.listFilenameGet());

                        result = listhackInterface.getInstance().reloadList();

                        if (!result) {
                            jalCommon.setErrorCode(data.get("session"), "list_001");
                        }
                    }
                }
            }
        } catch (Throwable t) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, METHOD_NAME, "ERROR: Changing the download settings." + data);
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHOD_NAME, t);
            }
            // The error code recorded for the session is the exception's class name.
            jalCommon.setErrorCode(data.get("session"), t.getClass().getName());
        }

        return result;
    }

    /**
     * Return true if the current list plugin is a native list plugin.
     */
    public boolean isListVersion7() {
        boolean isNativeList = false;

        pluginCfgData plugData = listhackInterface.getInstance().pluginCfgGet();
        if (plugData != null) {
            isNativeList = plugData.isNativeListPlugin();
        }

        return isNativeList;
    }

    /**
     * Gets the version number of the current URL List.
     */
    public int getListVersion() {
        // Version 6 is reported when there is no plugin config.
        int listVersion = 6;

        pluginCfgData plugData = listhackInterface.getInstance().pluginCfgGet();
        if (plugData != null) {
            listVersion = plugData.getListVersion();
        }

        return listVersion;
    }

    /**
     * Turn on/off embedded url checking in a native list plugin
     *
     * @param enable
     *            True to use the url checking
     */
    public void setEmbeddedUrlChecking(boolean enable) {
        pluginCfgData plugData = listhackInterface.getInstance().pluginCfgGet();
        PluginContract plugin = plugData.pluginGet();
        // Only a nativeListPluginV7 is changed; for any other plugin nothing is set or written.
        // The runtime flag and config value are set before the plugins XML is written.
        if (plugin instanceof nativeListPluginV7) {
            ((nativeListPluginV7) plugin).setEmbeddedUrlChecking(enable);
            plugData.embeddedUrlCheckingSet(enable);
            PluginRegistry.getInstance().writePluginsXml();
        }
    }

    /**
     * Return true if embedded url checking is on.
     */
    public boolean getEmbeddedUrlChecking() {
        boolean enable = false;

        pluginCfgData plugData = listhackInterface.getInstance().pluginCfgGet();
        if (plugData != null) {
            PluginContract plugin = plugData.pluginGet();
            if (plugin instanceof nativeListPluginV7) {
                enable = ((nativeListPluginV7) plugin).getEmbeddedUrlChecking();
            }
        }

        return enable;
    }

    /**
     * Set the asia list flag.
     *
     * @param inUse
     *            True if the user has enabled the Asia List
     * @param remoteUrl
     *            remote url for the asia list
     */
    public void setAsiaListInUse(boolean inUse, String remoteUrl) {
        PluginContract plugin = listhackInterface.getInstance().pluginCfgGet().pluginGet();
        if (plugin instanceof nativeListPluginV7) {
            ((nativeListPluginV7) plugin).setAsiaListInUse(inUse);
        }
        // The remote URL is stored whatever inUse is and whatever the plugin type.
        listhackInterface.getInstance().pluginCfgGet().asiaRemoteUrlSet(remoteUrl);

        // Create the asia data file
        if (inUse) {
            // asia.xml is created with only an empty root element, and only if it does not already
            // exist.
            if (!FileHelper.exists(utilProductPaths.createPluginPath("asia.xml"))) {
                FileOperations.createFileWithContent(utilProductPaths.createPluginPath("asia.xml"), "<TOP></TOP>", false);
            }
        } else {
            // Remove the asia data file
            if (FileHelper.exists(utilProductPaths.createPluginPath("asia.xml")))
                FileHelper.delete(utilProductPaths.createPluginPath("asia.xml"));
        }
    }

    /**
     * Return the asia list url.
     */
    public String getAsiaListUrl() {
        return listhackInterface.getInstance().pluginCfgGet().asiaRemoteUrlGet();
    }

    /**
     * Return true if the current list plugin is using the ASIA SPLIT list
     */
    public boolean getAsiaListInUse() {
        boolean asiaInUse = false;

        pluginCfgData plugData = listhackInterface.getInstance().pluginCfgGet();
        if (plugData != null) {
            asiaInUse = plugData.pluginGet().isAsia();
        }

        return asiaInUse;
    }

    /**
     * Update the automatic list download settings and send them to all secondaries.
     *
     * @param updateSettings
     *            JSON string with the posted settings
     *
     * @return JSON result
     */
    public String updateDownloadSettings(String updateSettings) {
        JSONObject data = new JSONObject();
        try {
            JSONObject postedData = new JSONObject(updateSettings);

            // Automatic download is on only when the key is present and true. Otherwise only the
            // flag is set to false, and the stored hour, am/pm and notification are left as they
            // were.
            if (postedData.has("automaticdownload") && postedData.getBoolean("automaticdownload") == true) {
                CfsData.cfsConfig.dlAutomaticUpdateSet("true");
                // A missing hour, ampm or notification throws JSONException and returns "JSON
                // Error" before the configuration is saved.
                CfsData.cfsConfig.dlHourSet(postedData.getString("hour"));
                CfsData.cfsConfig.dlHourAmPmSet(postedData.getString("ampm"));
                CfsData.cfsConfig.dlEmailConfirmationSet(postedData.getString("notification"));
            } else {
                CfsData.cfsConfig.dlAutomaticUpdateSet("false");
            }

            // Secondaries are told only after the save succeeds.
            if (CfsData.cfsConfig.putConfiguration(3)) {
                if (array.getInstance().hasSecondaries()) {
                    ArrayCommSender arrSender = new ArrayCommSender();
                    arrSender.sendDownloadSettings(array.getInstance().arraysCommGet());
                }
                data.put("success", true);
            } else {
                data.put("error", "Unable to save download settings.");
            }
        } catch (JSONException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "setListVersion", "Unable to create JSONObject. " + e);
            }
            return "{ \"error\" : \"JSON Error\" }";
        }

        return data.toString();
    }

    /**
     * Reset the native list.
     *
     * @return JSON result
     */
    public String resetNativeList() {
        // Create and enqueue the job
        ResetNativeListJob job = new ResetNativeListJob();
        // A negative id means the enqueue failed. The id is reported as "result" either way.
        int id = jobQueue.getInstance().enqueue(job, Boolean.TRUE);

        JSONObject data = new JSONObject();
        try {
            data.put("result", id);

            if (id >= 0) {
                data.put("success", "Enqueued job");
            } else {
                data.put("error", "Error Enqueueing job");
            }
        } catch (JSONException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "resetNativeList", "Unable to create JSONObject");
            }
        }

        return data.toString();
    }

    /**
     * Deprecated; always reports an error.
     *
     * @param enabled
     *            ignored
     *
     * @return JSON error
     */
    public String setListV7(boolean enabled) {
        // Always returns the deprecation error and ignores its argument.
        JSONObject data = new JSONObject();
        try {
            data.put("error", "Method has been deprecated");
        } catch (JSONException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "setListV7", "Unable to create JSONObject");
            }
        }

        return data.toString();
    }

    /**
     * Set the list version number.
     *
     * @param version
     *            The list version number
     *
     * @return JSON result
     */
    public String setListVersion(String version) {
        JSONObject data = new JSONObject();
        try {
            int iversion = 0;
            try {
                iversion = Integer.parseInt(version);
            } catch (NumberFormatException nfe) {
                data.put("error", "Version Not-a-Number");
                return data.toString();
            }

            // Only versions 6 to 9 are accepted. For example, "10" gives "Not a valid list
            // version", and "abc" was already rejected as not a number.
            if (iversion != 6 && iversion != 7 && iversion != 8 && iversion != 9) {
                data.put("error", "Not a valid list version");
                return data.toString();
            }

            // Create and enqueue the job
            ListVersionJob job = new ListVersionJob(iversion);
            // A negative id reports an enqueue error, the same as in resetNativeList.
            int id = jobQueue.getInstance().enqueue(job, Boolean.TRUE);

            data.put("result", id);

            if (id >= 0) {
                data.put("success", "Enqueued job");
            } else {
                data.put("error", "Error Enqueueing job");
            }

        } catch (JSONException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "setListVersion", "Unable to create JSONObject");
            }
        }

        return data.toString();
    }
}
