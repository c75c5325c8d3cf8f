/*
 * Exposes product, configuration and system facts to the web layer as plain values, JSON strings
 * and string maps. cfgGet maps fixed request keys to product paths, license flags and product-type
 * flags, while getDirectoryListing turns the entries from BrowseBackend into a sorted, filtered
 * JSON tree for a file browser. The server, category-list, OS and Java methods each build a fresh
 * HashMap from CfsData.cfsConfig and helper singletons. Error codes live in a static cache whose
 * entries expire five minutes after being written, and the array methods report this node's role
 * by delegating to the array singleton.
 */
package wc.jetty.jal;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CfsData;
import unnamed.AuditLog;
import unnamed.BrowseBackend;
import unnamed.PathResolver;
import unnamed.NodeInfoParser;
import unnamed.IntParser;
import unnamed.JavaInfo;
import unnamed.JobDescriptionProvider;
import unnamed.PlatformUtil;
import unnamed.ProfilerConfig;
import unnamed.StringUtils;
import unnamed.SystemUtils;

import wc.cf.server.cfsCfgMaster;
import wc.jetty.jal.cloud.SystemInfo;
import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;
import wc.utils.list.listhackInterface;
import wc.utils.list.nativeListPluginV7;
import wc.utils.list.pluginCfgData;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

public class jalCommon
{
    /**
     * Class tag used in log lines from getDirectoryListing.
     */
    private static final String CURRENT_CLASS_NAME = "common";
    /**
     * Entries vanish five minutes after their last put; a later put for the same type restarts
     * that timer.
     */
    private static final Cache<String, String> ERROR_CODES =
            CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();

    public final static Object cfgGet(String req)
    {
        // Keys are matched case-sensitively. An unknown key returns null, and a null key throws
        // NullPointerException from req.equals. Each value is whatever its branch's getter
        // returns, boxed where primitive.
        Object value = null;

        if (req.equals("installationdirectory"))
        {
            value = utilProductPaths.installedDirectoryGet();
        }
        else if (req.equals("productname"))
        {
            value = cfsCfgMaster.productInfo.getProductName();
        }
        else if (req.equals("mainproductname"))
        {
            value = cfsCfgMaster.productInfo.getMainProductName();
        }
        else if (req.equals("subproductname"))
        {
            value = cfsCfgMaster.productInfo.getSubProductName();
        }
        else if (req.equals("version"))
        {
            value = cfsCfgMaster.productInfo.getVersion();
        }
        else if (req.equals("profilerfilename"))
        {
            value = CfsData.cfsConfig.getProfileFile();
        }
        else if (req.equals("currentprofilerfilename"))
        {
            value = ProfilerConfig.getInstance().getProfileFilePath();
        }
        else if (req.equals("bprofilerfilename"))
        {
            value = utilProductPaths.createLogPath("bprofile.htm");
        }
        else if (req.equals("eventlogfilename"))
        {
            value = utilProductPaths.createLogPath("eventlog.html");
        }
        else if (req.equals("currenteventlogfilename"))
        {
            value = AuditLog.getInstance().getFileName();
        }
        else if (req.equals("currentvizlogfilename"))
        {
            // The system property wins when set; the log path built here is only the fallback.
            value = System.getProperty("wc.visualizer.logging.file", utilProductPaths.createLogPath("visualizer.log"));
        }
        else if (req.equals("updatelogfilename"))
        {
            value = utilProductPaths.createLogPath("update.html");
        }
        else if (req.equals("servicelogfilename"))
        {
            value = utilProductPaths.createLogPath("service.log");
        }
        else if (req.equals("snifferprofilerfilename"))
        {
            value = utilProductPaths.createLogPath("snifferprofile.txt");
        }
        else if (req.equals("producttype"))
        {
            value = getProductNameForUrl();
        }
        else if (req.equals("isReporterApplianceKeyed"))
        {
            // True only when the reporter-type check and the current license's keyed check are
            // both true.
            value = cfsCfgMaster.productInfo.isCyFinReporter()
                    && cfsCfgMaster.productInfo.getCurrentLicenseInfo().isKeyed();
        }
        else if (req.equals("isEvaluation"))
        {
            value = cfsCfgMaster.productInfo.getCurrentLicenseInfo().isEvaluation();
        }
        else if (req.equals("isProductKeyed"))
        {
            value = cfsCfgMaster.productInfo.getCurrentLicenseInfo().isKeyed();
        }
        else if (req.equals("iscyblockappliance"))
        {
            value = cfsCfgMaster.productInfo.isCyBlockAppliance();
        }
        else if (req.equals("iscyblockisa"))
        {
            value = cfsCfgMaster.productInfo.isCyBlockIsa();
        }
        else if (req.equals("iscyblockproxy"))
        {
            value = cfsCfgMaster.productInfo.isCyBlockProxy();
        }
        else if (req.equals("iscyfinproxy"))
        {
            value = cfsCfgMaster.productInfo.isCyFinProxy();
        }
        else if (req.equals("iscyfinreporter"))
        {
            value = cfsCfgMaster.productInfo.isCyFinReporter();
        }
        else if (req.equals("iscyfinfamily"))
        {
            value = cfsCfgMaster.productInfo.isCyFinFamily();
        }
        else if (req.equals("iscyblockfamily"))
        {
            value = cfsCfgMaster.productInfo.isCyBlockFamily();
        }

        return value;
    }

    public final static void setErrorCode(String errorType, String errorUrlPostfix)
    {
        // Stores or overwrites the postfix for this type, which resets its expiry.
        ERROR_CODES.put(errorType, errorUrlPostfix);
    }

    public final static String getErrorCode(String errorType)
    {
        // Returns null when the type was never set or its entry has expired.
        return ERROR_CODES.getIfPresent(errorType);
    }

    /**
     * Check whether a job with the specified name is currently on the job queue.
     *
     * @param jobName The name of the job to check for
     * @return True if the job is on the job queue, otherwise false
     */
    public final static boolean isJobEnqueued(String jobName)
    {
       return jobQueue.getInstance().isJobEnqueued(jobName);
    }

    /**
     * Get the contents of a folder.
     *
     * @param directory         Directory to get the contents of.
     * @param selectedDirectory Directory that was selected when data was requested. Only used for logging.
     * @return A JSON string with all the fields that were requested.
     */
    public final static String getDirectoryListing(String directory, String selectedDirectory)
    {
        final String METHOD_NAME = "getDirectoryListing";
        JSONObject json = new JSONObject();

        try
        {
            // A bare drive such as "C:" gets a separator appended, giving "C:\" with a backslash
            // separator, so it names the drive's root.
            if (directory.endsWith(":"))
            {
                directory = directory + utilProductPaths.getFileSeparator();
            }

            if (logging.getInstance().pminReady())
            {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, METHOD_NAME, "Looking up directory listing for(" + directory
                        + "), with default selection of(" + selectedDirectory + ")");
            }

            boolean chooseRoot = false;
            // A value containing the start-of-text marker carries its path in the second
            // marker-separated token. A result with a single leading backslash gets a second one,
            // turning "\server\share" into "\\server\share".
            if (directory.contains(StringUtils.startOfText))
            {
                directory = StringUtils.getTokenAt(directory, StringUtils.startOfText, 2);
                if (!directory.startsWith("\\\\") && directory.startsWith("\\"))
                {
                    // Possible UNC path.
                    directory = "\\" + directory;
                }
            }

            // Resolution rules: null, or a path that does not exist, falls back to the product
            // root directory; an existing file is replaced by its parent with a trailing
            // separator, or by the root when that parent is missing; an existing directory is used
            // as given.
            if (null == directory)
            {
                chooseRoot = true;
            }
            else
            {
                File fNullLessFolder = new File(directory);
                if (!fNullLessFolder.exists())
                {
                    chooseRoot = true;
                }
                else
                {
                    File parent = fNullLessFolder.getParentFile();
                    if (fNullLessFolder.isFile())
                    {
                        if (null == parent || !parent.exists())
                        {
                            chooseRoot = true;
                        }
                        else
                        {
                            directory = fNullLessFolder.getParentFile().getAbsolutePath();
                            if (!directory.endsWith(utilProductPaths.getFileSeparator()))
                            {
                                directory = directory + utilProductPaths.getFileSeparator();
                            }
                        }
                    }
                }
            }

            if (chooseRoot)
            {
                directory = utilProductPaths.getRootDirectory();
            }

            final File folder = new File(directory);
            // File.getParent gives null at a filesystem root, and org.json drops a key put with
            // null, so upone is absent there.
            json.put("upone", folder.getParent());
            json.put("currentfolder", folder.getAbsolutePath() + File.separator);
            final JSONArray roots = new JSONArray();
            final String finalDirectory = directory;
            // Root entries are sorted case-insensitively on the raw string, then split either by
            // the marker (tokens 2 and 3) or by "=" (tokens 1 and 2). Example: "D:\=-Data" gives
            // path "D:\", name "Data" and isroot false, because a leading "-" on the display name
            // clears isroot.
            BrowseBackend.getRoots(directory).stream().sorted(String.CASE_INSENSITIVE_ORDER).map(entry -> {
                boolean isRoot = true;
                String path, display;
                if (entry.contains(StringUtils.startOfText))
                {
                    path = StringUtils.getTokenAt(entry, StringUtils.startOfText, 2);
                    display = StringUtils.getTokenAt(entry, StringUtils.startOfText, 3);
                }
                else
                {
                    path = StringUtils.getTokenAt(entry, StringUtils.equalsSign, 1);
                    display = StringUtils.getTokenAt(entry, StringUtils.equalsSign, 2);
                }
                if (display.startsWith("-"))
                {
                    // If -, then use the remaining part as display and set is_root as false.
                    display = display.substring(1);
                    isRoot = false;
                }
                final JSONObject root = new JSONObject();
                root.put("path", path);
                root.put("name", display);
                root.put("isroot", isRoot);
                return root;
            }).filter(jsonObj -> !cfsCfgMaster.productInfo.getPathFilter().test(jsonObj.getString("path")))
            .forEachOrdered(jsonObj -> roots.put(jsonObj));
            // Entries whose path the product path filter tests true are left out of roots, and
            // forEachOrdered keeps the sorted order in the array.
            json.put("roots", roots);

            final JSONArray array = new JSONArray();
            // A leading start-of-text marker flags a directory and is stripped as the first
            // character. The full path joins directory and name with exactly one File.separator, a
            // trailing "/" being swapped for the separator, and directories end with a separator.
            // Example with a backslash separator: directory "C:\logs" and a marked entry "old"
            // give path "C:\logs\old\" and isdir true.
            BrowseBackend.getFiles(directory).stream().sorted(String.CASE_INSENSITIVE_ORDER).map(entry -> {
                boolean isDirectory = false;
                final String fileName;
                if (entry.startsWith(StringUtils.startOfText))
                {
                    isDirectory = true;
                    fileName = entry.substring(1, entry.length());
                }
                else
                {
                    fileName = entry;
                }
                final StringBuilder sb = new StringBuilder();
                if (finalDirectory.endsWith(File.separator))
                {
                    sb.append(finalDirectory);
                }
                else if (finalDirectory.endsWith("/"))
                {
                    sb.append(finalDirectory.substring(0, finalDirectory.length() - 1)).append(File.separator);
                }
                else
                {
                    sb.append(finalDirectory).append(File.separator);
                }
                sb.append(fileName);
                if (isDirectory)
                {
                    sb.append(File.separator);
                }
                final JSONObject ret = new JSONObject();
                ret.put("name", fileName);
                ret.put("path", sb.toString());
                ret.put("isdir", isDirectory);
                return ret;
            }).filter(jsonObj -> !cfsCfgMaster
            .productInfo.getPathFilter().test(jsonObj.getString("path"))).forEachOrdered(jsonObj -> array.put
            (jsonObj));
            // array contains all the files/folders inside the directory
            json.put("tree", array);
        }
        catch (RuntimeException ex)
        {
            // Any RuntimeException, including a NullPointerException from a null directory
            // argument, ends the listing early. Keys already put remain, so the caller gets a
            // partial or empty JSON object rather than an exception.
            if (logging.getInstance().perrReady())
            {
                logging.getInstance().perr(CURRENT_CLASS_NAME, METHOD_NAME, "ERROR: Looking up root directories. " + ex);
            }

            if (logging.getInstance().perrReady())
            {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, METHOD_NAME, ex);
            }
        }

        return json.toString();
    }

    public final static boolean isMemoryError()
    {
        return JobDescriptionProvider.hasMemoryError();
    }

    public final HashMap<String, String> getInstallData()
    {
        cfsCfgMaster cfg = CfsData.cfsConfig;

        HashMap<String, String> data = new HashMap<>();
        data.put("install_dir", cfsCfgMaster.cfgPath);
        data.put("config_file", PathResolver.resolvePath(cfsCfgMaster.cfgFileNameAlt));
        data.put("url", cfg.getUrl());
        // Disk usage arrives as a JSON string, or as {"error": message} when the file store cannot
        // be read.
        data.put("product_disk_usage", getRootDiskUsage());

        return data;
    }

    private String getRootDiskUsage()
    {
        // The filesystem root of the product root directory is used, so the figures cover the
        // whole volume that holds it.
        Path pathToRootOfInstallation = Paths.get(utilProductPaths.getRootDirectory()).getRoot();
        FileStore diskStore;

        try
        {
            diskStore = Files.getFileStore(pathToRootOfInstallation);
            NodeInfoParser.NodeInfo entry = new NodeInfoParser.NodeInfo("", diskStore.name(), diskStore.type());
            // Usable space is the number of bytes available to this JVM, which can be less than
            // the volume's free space.
            entry.setAvailableBytes(diskStore.getUsableSpace());
            entry.setTotalBytes(diskStore.getTotalSpace());

            return SystemInfo.convertNodeInfoToJSON(entry).toString();
        }
        catch (IOException e)
        {
            JSONObject error = new JSONObject();
            error.put("error", e.getMessage());

            return error.toString();
        }
    }

    public final HashMap<String, Object> getServerConfiguration()
    {
        cfsCfgMaster cfg = CfsData.cfsConfig;

        HashMap<String, Object> data = new HashMap<>();

        // Both key sizes are parsed with 0.0 as the fallback, treated as megabytes and formatted
        // as used over max. Example: "512" and "1024" give the human-readable forms of 536870912
        // and 1073741824 bytes.
        final String VM =
                StringUtils.formatBytesHumanReadable(IntParser.parseOrDefault(0.0, cfg.getKeySize()) * 1024 * 1024)
                        + " / "
                        + StringUtils.formatBytesHumanReadable(
                        IntParser.parseOrDefault(0.0, cfg.getMaxKeySize()) * 1024 * 1024);
        final String IDS = StringUtils.formatIntWithCommas(cfg.getHttpPort(), Locale.getDefault());
        final String MAX_USERS = StringUtils.formatIntWithCommas(cfg.getReceiveTimeout(), Locale.getDefault());
        final String MAX_URLS = StringUtils.formatIntWithCommas(cfg.getSendTimeout(), Locale.getDefault());
        // The three memory figures are in megabytes; each is scaled to bytes before formatting,
        // and they are joined with " / ".
        final long[] actual = SystemUtils.getMemoryStats();
        final String MEM =
                StringUtils.formatBytes(actual[0] * 1024 * 1024) + " / " + StringUtils.formatBytes(
                        actual[1] * 1024 * 1024) + " / " + StringUtils.formatBytes(
                        actual[2] * 1024 * 1024);
        final String THREADS = StringUtils.formatIntWithCommas(Thread.activeCount(), Locale.getDefault());
        final int logFileStatusInt = cfg.getLogFileStatusLevel();
        // Level 3 maps to ERROR, 2 to WARNING, and any other level to OK.
        final String LOG_FILE_STATUS =
                logFileStatusInt == 3 ? "ERROR"
                        : logFileStatusInt == 2 ? "WARNING" : "OK";
        // getMemoryStats is called again and only its first figure kept, so this can differ from
        // the first part of MEM if memory changed between the calls.
        final String PROCESS_MEM = StringUtils.formatBytes(SystemUtils.getMemoryStats()[0] * 1024 * 1024);

        data.put("system_virtual_memory", VM);
        data.put("system_init_ids", IDS);
        data.put("system_max_users", MAX_USERS);
        data.put("system_max_urls", MAX_URLS);
        data.put("system_actual_memory", MEM);
        data.put("process_actual_memory", PROCESS_MEM);
        data.put("system_thread_count", THREADS);
        data.put("num_logfile_configurations", cfsCfgMaster.xmgr.numberOfConfigurationsGet());
        data.put("logfile_status", LOG_FILE_STATUS);
        data.put("proxy_status", cfsCfgMaster.filterModeSetting);

        return data;
    }

    public final HashMap<String, String> getCategoryResolution()
    {
        cfsCfgMaster cfg = CfsData.cfsConfig;

        HashMap<String, String> data = new HashMap<>();

        // Same mapping as the log file status: 3 is ERROR, 2 is WARNING, and anything else is OK.
        final int listStatusInt = cfg.getListStatusLevel();
        final String LIST_STATUS =
                listStatusInt == 3 ? "ERROR"
                        : listStatusInt == 2 ? "WARNING" : "OK";

        data.put("list_status", LIST_STATUS);
        data.put("list_message", cfsCfgMaster.profilerFile);
        data.put("list_cat_type", cfg.getListhackValue());
        // -1 is reported when no plugin configuration is loaded.
        data.put("list_version", String.valueOf(listhackInterface.getInstance().pluginCfgDataGet() != null
                ? listhackInterface.getInstance().pluginCfgDataGet().getListVersion() : -1));

        // When isCyBlockIsa is true, the standard list file comes from the configuration.
        // Otherwise it comes from the loaded plugin configuration, if one exists, and a
        // supplemental file is added only when it is non-null, not "DEFAULT" and not empty.
        if (cfsCfgMaster.productInfo.isCyBlockIsa())
        {
            data.put("list_standard_file", cfg.getStandardListFile());
        }
        else
        {
            pluginCfgData list = listhackInterface.getInstance().pluginCfgDataGet();
            if (list != null)
            {
                data.put("list_standard_file", list.listFilenameGet());
            }

            String additionalList = cfg.getSupplementalListFile();
            if (null != additionalList && !additionalList.equals("DEFAULT") && !additionalList.equals(
                    ""))
            {
                data.put("list_supplemental_file", additionalList);
            }
        }

        if (listhackInterface.getInstance().pluginCfgDataGet() != null)
        {
            // Each day count falls back to "ERROR" through parseOrDefault, and the two are joined
            // as "warning - error"; with no plugin configuration the whole entry is "ERROR".
            final String warn =
                    IntParser.parseOrDefault("ERROR", nativeListPluginV7.warningDaysGet());
            final String err = IntParser.parseOrDefault("ERROR", nativeListPluginV7.errorDaysGet());
            data.put("list_aging", String.format("%s - %s", warn, err));
        }
        else
        {
            data.put("list_aging", "ERROR");
        }

        return data;
    }

    public final HashMap<String, String> getOSInformation()
    {
        HashMap<String, String> data = new HashMap<>();
        data.put("os", PlatformUtil.getOsName());
        data.put("os_version", PlatformUtil.getOsVersion());
        data.put("os_arch", PlatformUtil.getOsArch());

        return data;
    }

    public final HashMap<String, String> getJavaInformation()
    {
        HashMap<String, String> data = new HashMap<>();
        data.put("java_version", JavaInfo.getJavaVersion());
        data.put("java_info", JavaInfo.getArchBits());

        // The two wrapper keys are added only when a wrapper key is present, so the map holds two
        // entries without one and four with one.
        if (JavaInfo.getWrapperKey() != null)
        {
            data.put("java_wrapper_info", JavaInfo.getWrapperKey());
            data.put("java_wrapper_version", JavaInfo.getWrapperVersion());
        }

        return data;
    }

    private static String getProductNameForUrl()
    {
        return cfsCfgMaster.productInfo.getProductType();
    }

    public static boolean isPrimary()
    {
        // Role checks delegate to the array singleton on each call; nothing is cached here.
        return array.getInstance().isPrimary();
    }

    public static boolean hasSecondaries()
    {
        return array.getInstance().hasSecondaries();
    }

    public static boolean isSolitary()
    {
        return array.getInstance().isSolitary();
    }
}
