package wc.jetty.jal.cloud;

import unnamed.CfsData;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.ServiceLocator;
import unnamed.DeviceAddress;
import unnamed.NodeInfoParser;
import unnamed.DistinctMetricValuesGetter;
import unnamed.JobDescriptionProvider;
import unnamed.JobDefaults;
import unnamed.NodeStatsCallable;
import unnamed.NetworkUtils;
import unnamed.ServerSettings;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;
import wc.utils.utilProductPaths;

/**
 * jal api requests
 */
public class SystemInfo extends AbstractCloudBase {

    private static final String CURRENT_CLASS_NAME = "SystemInfo";  //NOI18N



    private static final Pattern IP4_PATTERN;

    static {
        IP4_PATTERN = Pattern.compile("^(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[0-9]{1,2})(\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[0-9]{1,2})){3}$");
    }

    /**
     * Returns true only if the input string is a well-formed IP4 address
     *
     * @param s tested stroing
     * @return true if s is well-formed IP4, otherwise false
     */
    public static boolean isIp4Address(String s) {
        if (s == null || s.length() < 7 || s.length() > 15) {
            return false;
        }
        try {
            Matcher m = IP4_PATTERN.matcher(s);
            return m.matches();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    /**
     * General cloud status used to determine whether the cloud is ready to
     * respond to service requests.
     * <p>
     * The cloud is reported as ready when its run mode is 1.</p>
     *
     * @return { "ready": true|false, "success": true }
     * @throws JSONException
     */
    public static String getSystemStatus() throws JSONException {
        JSONObject result = new JSONObject();
        // Any run mode other than 1 reports not ready, and success is always true.
        result.put("ready", CfsData.cfsConfig.getRunMode() == 1);
        result.put("success", true);
        return result.toString();
    }

    /**
     * Determines if the system is primary
     *
     * @return true if it's primary, otherwise false
     */
    public static boolean isPrimary() {
        return array.getInstance().isPrimary();
    }

    /**
     * Returns the directory to start browsing for log files from.
     * <p>
     * The recommended directory is used if it is given, exists and is not
     * restricted; otherwise the product root directory is used. If the result
     * is a file, the parent of the recommended path is used.</p>
     *
     * @param recommended recommended file selector start directory, can be null
     * @return the best starting directory
     */
    public static String getBrowseDirectory(String recommended) {
        // An empty path replaces null because Paths.get throws on a null argument.
        Path startPath = Paths.get(recommended == null ? "" : recommended);
        String startDir;
        // The null test must come before isEmpty. The fallback to the product root applies when
        // the recommendation is missing, empty, absent on disk, or matched by the restricted
        // filter, which is tested against the raw string.
        if (recommended == null || recommended.isEmpty() || !Files.exists(startPath)
                || cfsCfgMaster.productInfo.restrictedPathFilter().test(recommended)) {
            startDir = utilProductPaths.getRootDirectory();

        } else {
            startDir = recommended;
        }
        // When the recommended path names a file, its parent directory is used instead, so
        // "/logs/app.log" gives "/logs".
        if (new File(startDir).isFile()) {
            // Else if the start path is a file, use its parent.
            startDir = startPath.getParent().toString();
        }

        return startDir;
    }

    /**
     * Returns the path to the cloud interface files.
     *
     * @return the path to the cloud interface files.
     */
    public static String getJettyCloudInterfacePath() {
        return utilProductPaths.getJettyInterfaceDirectory();
    }

    /**
     * Determine whether the downloads host is available.
     * <p>
     * This is done by a quick dns lookup.</p>
     *
     * @return true if it is available
     */
    public static boolean isIDownloadsAvailable() {
        try {
            // Only a DNS resolution is attempted and no connection is made. Any name that resolves
            // counts as available, and the call can block for as long as the resolver takes.
            InetAddress inetAddress = InetAddress.getByName("idownloads.vendor.example");  //NOI18N
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

        /**
     * Return whether the loading of the list is still in progress
     *
     * @param angular $http request delivers a map with customer namekey
     * @return {"listloading": condition, "listnotpresent": condition, "listexpired": condition, "listerror": condition}
     * @throws JSONException
     */
    public static String getListError(String angular) throws JSONException {
        // The values in the request are ignored. Only the keys present in it decide which fields
        // appear in the result, so an empty request yields "{}".
        JSONObject request = new JSONObject(angular);
        JSONObject result = new JSONObject();
        // Every flag below is false unless this status value equals 3.
        int cfsStatus = CfsData.cfsConfig.getListStatusLevel();

        DeviceAddress ident;
        // Without "custkey", the lookup uses DeviceAddress.fourSerial.
        if (request.has("custkey")) {
            ident = DeviceAddress.ofSerial(request.getString("custkey"));
        } else {
            ident = DeviceAddress.fourSerial;
        }

        if (request.has("listloading")) {
            // Loading is reported only when the list load job is queued, the status is 3, and the
            // list status reports not initialized. All three must hold.
            result.put("listloading", jobQueue.getInstance().isJobEnqueued(JobDefaults.getListType()) && cfsStatus == 3 && ServiceLocator.getPluginView(ident).getList().isErrorNotInitialized(ServiceLocator.getPluginView(ident).getList().listStatusGet()));
        }
        if (request.has("listnotpresent")) {
            result.put("listnotpresent", cfsStatus == 3 && ServiceLocator.getPluginView(ident).getList().isErrorNotFound(ServiceLocator.getPluginView(ident).getList().listStatusGet()));
        }
        if (request.has("listexpired")) {
            result.put("listexpired", cfsStatus == 3 && ServiceLocator.getPluginView(ident).getList().isErrorAge(ServiceLocator.getPluginView(ident).getList().listStatusGet()));
        }
        if (request.has("listerror")) {
            result.put("listerror", cfsStatus == 3);        //TODO: do something with these error conditions
        }
        return result.toString();
    }

    /**
     * Returns true if an out of memory error has been detected.
     *
     * @param componentName device number or ID (not used)
     * @return true if oom detected
     */
    public static boolean isMemoryError(String componentName) {
        // componentName is ignored, so every device gets the same global answer.
        return JobDescriptionProvider.hasMemoryError();
    }

    /**
     * Returns whether the license is expired.
     *
     * @param cloud_componentName serial number or id
     * @return true is licence is expired
     */
    public static boolean isLicenseExpired(String cloud_componentName) {
        return !ServiceLocator.getGroups(DeviceAddress.ofSerial(cloud_componentName)).isValid();
    }

    /**
     * Returns true if the number of currently monitored IDs exceeds the number
     * of licenced IDs.
     *
     * @param cloud_componentName serial number or id
     * @return true if license exceeded
     */
    public static boolean isLicenseExceeded(String cloud_componentName) {
        final String CURRENT_METHOD_NAME = "isLicenseExceeded"; //NOI18N
        // The comparison below is strict. With 50 licensed users, 50 monitored users is within the
        // license and 51 exceeds it.
        int userLicenses = ServiceLocator.getGroups(DeviceAddress.ofSerial(cloud_componentName)).getLicensedUsers();
        long userCount = getMonitoredUserCount(cloud_componentName);
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, String.format("Currently monitored users %d. Licensed users %d.", userCount, userLicenses)); //NOI18N
        }

        return userCount > userLicenses;
    }

    /**
     * Returns the number of IDs currently being monitored.
     *
     * @param cloud_componentName serial number or id
     * @return the count
     */
    public static long getMonitoredUserCount(String cloud_componentName) {
        final String CURRENT_METHOD_NAME = "getMonitoredUserCount";     //NOI18N
        // This counts only users that remain after the '#' and '$' exclusion, so such IDs never
        // count against the license. A lookup failure yields 0.
        long userCount = getMonitoredUsers(cloud_componentName).size();
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, String.format("Currently monitored users %d", userCount));                  //NOI18N
        }
        return userCount;
    }

    /**
     * Returns the monitored users of the configured number of months.
     *
     * @param request a string which will be parsed to a JSONObject containing
     * the follwing entries.<br>
     * <ul><li>`key`: device address</li>
     * <li> `filter`: ID filter which can be one of:<br>
     * <ul><li>username -- filter IDs that may only represent usernames</li>
     * <li>ip -- Filter IDs to only include IP addresses</li>
     * <li>all -- all ids are displayed (default)</li></ul></li>
     * <li> `order` sort order, which can be one of:<br>
     * <ul><li>count -- most active IDs first</li>
     * <li>name -- case insensitive lexical order (default)</li></ul></li>
     * </ul>
     * @return {users: [user1, …], success:true}
     */
    public static String getMonitoredUserList(String request) {
        JSONObject requestJSON = new JSONObject(request);
        // "key" is required, and getString throws JSONException when it is missing. Unknown
        // "filter" or "order" values fall back to "all" and "name".
        String key = requestJSON.getString("key");
        Predicate<DistinctMetricValuesGetter.DistinctValue> filter;
        switch (requestJSON.optString("filter", "all")) {
            case "ip":
                // Only dotted IPv4 strings pass the "ip" filter, so IPv6 addresses are grouped
                // with usernames.
                filter = (user) -> isIp4Address(user.key());
                break;
            case "username":
                filter = (user) -> !isIp4Address(user.key());
                break;
            case "all":
            default:
                filter = (user) -> true;
        }
        Comparator<DistinctMetricValuesGetter.DistinctValue> comparator;
        switch (requestJSON.optString("order", "name")) {
            case "count":
                // Users are ordered by descending message count, and ties are broken by
                // case-insensitive name. For example, "bob" with 9 messages comes before "Al" and
                // "al", which have 3 each.
                comparator = Comparator.<DistinctMetricValuesGetter.DistinctValue>comparingLong(user -> user.docCount()).reversed().thenComparing((user1, user2) -> String.CASE_INSENSITIVE_ORDER.compare(user1.key(), user2.key()));
                break;
            case "name":
            default:
                // Names that differ only in case compare equal. Stream.sorted is stable on this
                // ordered source, so such names keep their lookup order.
                comparator = (user1, user2) -> String.CASE_INSENSITIVE_ORDER.compare(user1.key(), user2.key());
                break;
        }
        return getMonitoredUserList(key, comparator, filter);
    }

    /**
     * Returns a JSONObject containing the filtered and sorted monitored users.
     *
     * @param serialNumberOrAlias serial number
     * @param comparator the sorter
     * @param filter the user filter
     * @return {"users":[ {"name": name1, "count": 10110125 }, … ], "success":
     * true}
     */
    private static String getMonitoredUserList(String serialNumberOrAlias, Comparator<DistinctMetricValuesGetter.DistinctValue> comparator, Predicate<DistinctMetricValuesGetter.DistinctValue> filter) {
        JSONObject result = new JSONObject();
        JSONArray userData = new JSONArray();

        // Filtering happens before sorting so that only kept users are compared. forEachOrdered
        // preserves the sorted order in the array.
        getMonitoredUsers(serialNumberOrAlias).stream()
                .filter(filter)
                .sorted(comparator)
                .map(user -> {
                    JSONObject userJson = new JSONObject();
                    userJson.put("name", user.key());
                    userJson.put("count", user.docCount());
                    return userJson;
                })
                .forEachOrdered(userJson -> userData.put(userJson));

        result.put("users", userData);
        result.put("success", true);
        return result.toString();
    }

    /**
     * Returns the IP addresses or usernames seen in the reporting period,
     * excluding IDs ending in '#' or '$'.
     *
     * @param serialNumberOrAlias serial number or alias
     * @return list of IP addresses and/or usernames, empty on error
     */
    public static Collection<DistinctMetricValuesGetter.DistinctValue> getMonitoredUsers(String serialNumberOrAlias) {
        final String CURRENT_METHOD_NAME = "getMonitoredUsers"; //NOI18N
        DeviceAddress key = DeviceAddress.ofSerial(serialNumberOrAlias);
        try {

            // IDs ending in '#' or '$' are dropped here. Every caller, including the license
            // count, sees the reduced list.
            return getDistinctUsers(key).stream()
                    .filter(user -> !user.key().endsWith("#"))
                    .filter(user -> !user.key().endsWith("$"))
                    .collect(Collectors.toList());

        } catch (Exception e) {
            // Any lookup failure is logged and turned into an empty list. Callers therefore see
            // zero users rather than an exception.
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, String.format("ERROR: Unable to look up monitored IDs. %s", e));     //NOI18N
                AppLogger.getInstance().logException(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
            }
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * A list of all distinct users or IPs and the number of messages they have
     * made. List is restricted to the datestamp range.
     *
     */
    private static Collection<DistinctMetricValuesGetter.DistinctValue> getDistinctUsers(DeviceAddress key) throws Exception {
        // The look-back is REPORTING_LOW_LIMIT months, defaulting to 3 and capped at 12, so a
        // configured 24 becomes 12. Only the upper bound is applied.
        int limit = Math.min(12,
                ServiceLocator.getDataIntOr(key, ServiceLocator.DataScope.CUSTOMER_DATA,
                        "REPORTING_LOW_LIMIT", 3));

        // The window runs from that many months before now to one month after now, in the company
        // zone. Records stamped up to a month ahead of the clock still fall inside it.
        ZonedDateTime minDateTime = ZonedDateTime.now(ServiceLocator.getZoneSettings(key).getZoneId())
                .minusMonths(limit);
        // fourSerial passes an empty index name, while every other address passes its own serial
        // number.
        String uniqueIndex = key.equals(DeviceAddress.fourSerial) ? "" : key.getSerialNumber();

        return new DistinctMetricValuesGetter(uniqueIndex, "user.keyword")
                .withSize(100000)
                .withDateRange(minDateTime, ZonedDateTime.now(ServiceLocator.getZoneSettings(key).getZoneId()).plusMonths(1))
                .withIncludeTop(false)
                .call();
    }

    /**
     * Returns true if reporting module is not allowed for the device.
     *
     * @param serialNumberOrAlias serial number
     * @return true if the module is disabled
     */
    public static boolean isReportingModuleDisabled(String serialNumberOrAlias) {
        return !ServiceLocator.getDefaultAccess().forDevice(serialNumberOrAlias).isReportingEnabled();
    }

    /**
     * Returns true if download log files button is disabled.
     *
     * @param serialNumberOrAlias serial number
     * @return true if the module is disabled
     */
    public static boolean isLogfileDownloadDisabled(String serialNumberOrAlias) {
        return !ServiceLocator.getDefaultAccess().forDevice(serialNumberOrAlias).isLogfileDownloadEnabled();
    }

    /**
     * Returns true if Terms of Service acceptance is required for the device
     * address.
     *
     * @param cloud_componentName serial number or id
     * @return true if EULA acceptance is required
     */
    public static boolean isEulaAcceptanceRequired(String cloud_componentName) {
        DeviceAddress key = DeviceAddress.ofSerial(cloud_componentName);
        // required unless this is the zero address, the access settings exempt it
        // or the accounts have already accepted it
        return !(DeviceAddress.zeroSerial.equals(key)
                || ServiceLocator.getDefaultAccess().forDevice(cloud_componentName).isTypeThree()
                || ServiceLocator.getCustomerSettings(key).isEulaAccepted());
    }

    /**
     * Returns the certificate file name, including current location used by the
     * library of jetty.
     *
     * @return the filename.
     */
    public static String getCertificateFilename() {
        return Paths.get(utilProductPaths.createDbPath("https"), "nokeyvendor.crt").toString(); //NOI18N
    }

    /**
     * Returns this device's disk usage.
     * <p>
     * The local disk usage is followed by the disk usage reported by the
     * metric clients. If a node cannot provide its data, an "error" and
     * "trace" field are included for it instead of its disk usage data.
     *
     * @return JSONobject
     */
    public static String getDiskUsage() {
        JSONObject result = new JSONObject();
        result.put("success", true);

        JSONArray disks = new JSONArray();
        // The local node is always first, followed by the metric nodes sorted by name. Success
        // stays true even when some entries carry "error" instead of usage data.
        disks.put(getLocalDiskUsage());
        JSONArray metricDiskUsage = getMetricDiskUsage();
        for (int i = 0; i < metricDiskUsage.length(); i++) {
            disks.put(metricDiskUsage.getJSONObject(i));
        }
        result.put("disks", disks);

        return result.toString();
    }

    /**
     * Returns the disk usage for this local node
     *
     * @return the data in JSONObject format
     */
    private static JSONObject getLocalDiskUsage() {
        String lastError = CfsData.cfsConfig.getLastError();
        // The ip field holds the last error text when there is one. Otherwise it holds the first
        // local address.
        NodeInfoParser.NodeInfo info = new NodeInfoParser.NodeInfo("not_used", CfsData.cfsConfig.getProductName(),
                "".equals(lastError) ? NetworkUtils.getAllLocalAddresses().get(0) : lastError);

        //dataPath will be the location of the database files, try to use a dedicated
        //expansion storage volumn if one exists.
        String dataPath;
        // Preference order is an existing /mnt/storage on an appliance, then cloud storage, then
        // the database data directory, then the log directory. An appliance without /mnt/storage
        // falls through to the later checks.
        if (cfsCfgMaster.productInfo.isAppliance() && Files.exists(Paths.get("/mnt/storage"))) {
            dataPath = "/mnt/storage";
        } else if (cfsCfgMaster.productInfo.isCloud()) {
            dataPath = utilProductPaths.getCloudStorageDirectory();
        } else if (cfsCfgMaster.productInfo.usesDatabase()) {
            dataPath = cfsCfgMaster.productInfo.getDataPaths().getDefault().getDataDirectory();
        } else {
            dataPath = utilProductPaths.getLogDirectory();
        }

        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "getLocalDiskUsage", String.format("Using data path %s.", dataPath));
        }
        Path dataDir = Paths.get(dataPath);

        try {
            FileStore fileStore = Files.getFileStore(dataDir);

            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(CURRENT_CLASS_NAME, "getLocalDiskUsage", String.format("Root name \"%s\" and type \"%s\".", fileStore.name(), fileStore.type()));
            }
            // Usable space counts what this process can write, which can be lower than the
            // unallocated space.
            info.setAvailableBytes(fileStore.getUsableSpace());
            info.setTotalBytes(fileStore.getTotalSpace());
            return convertNodeInfoToJSON(info);

        } catch (IOException e) {
            // The error entry keeps the name and ip so that the failing node can be identified. It
            // carries no usage fields, and its trace prefers the exception's cause.
            JSONObject error = new JSONObject();
            error.put("name", info.getNodeName());
            error.put("ip", info.getIp());
            error.put("error", e.getMessage());
            error.put("trace", AppLogger.stackTraceToString(e.getCause() != null ? e.getCause() : e));
            return error;
        }
    }

    /**
     * Return the disk useage details for each metric client.
     * <p>
     * If the node cannot generate a response, an '"error" and "trace" object
     * will be returned.</p>
     *
     * @return List of disk usage details
     */
    private static JSONArray getMetricDiskUsage() {
        JSONArray disks = new JSONArray();
        NodeStatsCallable collector = new NodeStatsCallable();
        try {
            Collection<NodeInfoParser.NodeInfo> metricDisks = collector.call();
            if (!metricDisks.isEmpty()) {
                metricDisks.stream()
                        .sorted((entry1, entry2) -> String.CASE_INSENSITIVE_ORDER.compare(entry1.getNodeName(), entry2.getNodeName()))
                        .map(SystemInfo::convertNodeInfoToJSON)
                        .forEachOrdered(nodeJSON -> disks.put(nodeJSON));
            }
        } catch (Exception exception) {
            // A collector failure produces a single error entry for all metric nodes. The ip stays
            // "none" unless a metric reporter can be created, in which case its server is used.
            JSONObject error = new JSONObject();
            error.put("name", "");
            error.put("ip", "none");
            ServiceLocator.createMetricReporter("").ifPresent((reporter) -> error.put("ip", reporter.getServer()));
            error.put("error", exception.getMessage());
            error.put("trace", AppLogger.stackTraceToString(exception.getCause() != null ? exception.getCause() : exception));
            disks.put(error);
        }
        return disks;
    }

    /**
     * Formats disk stats into respones schema
     *
     * @param nodeInfo the data
     * @return JSONObject {name:name,ip:ip,usepercent:percent,
     * freespace:usablebytes,totalspace:totalbytes}
     */
    public static JSONObject convertNodeInfoToJSON(NodeInfoParser.NodeInfo nodeInfo) {
        JSONObject disk = new JSONObject();
        // Nulls become "" because JSONObject.put with a null value removes the key, and the
        // response keeps every field present.
        disk.put("name", nodeInfo.getNodeName() == null ? "" : nodeInfo.getNodeName());
        disk.put("ip", nodeInfo.getIp() == null ? "" : nodeInfo.getIp());
        // A used percentage of 42 is rendered as "42%".
        disk.put("usepercent", nodeInfo.getUsedPercent() + "%");
        disk.put("freespace", humanReadableByteCount(nodeInfo.getAvailableBytes(), true));
        disk.put("totalspace", humanReadableByteCount(nodeInfo.getTotalBytes(), true));
        return disk;
    }

    /**
     * Formats bytes based on size to human redable.
     *
     * @param bytes the value
     * @param si should it use SI standard (1 k = 1000 bytes)
     * @return {xBytes}
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;

        // Below one unit the raw count is returned, so 999 with SI gives "999 B".
        if (bytes < unit) {
            return bytes + " B";
        }
        // The exponent selects the prefix. With SI, 1500 gives exponent 1 and "1.5 kB", and
        // 1000000 gives "1.0 MB". In binary mode, 1536 gives "1.5 KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // The largest long value, about 9.2e18, gives exponent 6, which is 'E'. The six-letter
        // prefix string therefore covers every long.
        String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Creates new instance of {@code SystemInfo}.
     *
     * @param ident device address
     */
    public SystemInfo(String ident) {
        super(ident);
    }

    /**
     * Returns true if this group can collect web RTM data.
     * <p>
     * In software mode this is always true. In tap mode, true is returned if
     * any matching log file of the group's network policy has syslog enabled.
     * Otherwise false.</p>
     *
     * @return true if web RTM data can be collected for the device group.
     */
    public boolean isWebRTMCapable() {
        // The zero address is never reported as capable.
        if (getIdent() == DeviceAddress.zeroSerial) {
            return false;
        }
        if (cfsCfgMaster.productInfo.isSoftwareMode()) {
            return true;
        } else if (cfsCfgMaster.productInfo.isTapMode()) {
            // The alias "all" matches every log file. Any other alias matches log files
            // case-insensitively, and a single matching file with syslog enabled is enough.
            String netpolAlias = ServiceLocator.getLogSource(getIdent()).getName();
            return ServiceLocator.getLogSource(getIdent())
                    .getLogfiles()
                    .parallelStream()
                    .filter((logfile) -> "all".equalsIgnoreCase(netpolAlias) || logfile.aliasGet().equalsIgnoreCase(netpolAlias))
                    .anyMatch((netlog) -> netlog.isSyslogEnabled());
        } else {
            // Modes other than software and tap are never capable.
            return false;
        }
    }
}
