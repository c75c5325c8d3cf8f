/*
 * Turns a dashboard chart request, given as JSON parameters, into a DashboardChartConfig.Builder
 * for one device, and checks on the way that the requesting login may see the groups, users and
 * IPs it asks for. The only entry point is createConfigBuilder. It builds a wrapper whose
 * constructor loads the account's GroupAccessList up front, then runs a fixed chain of private
 * setters that each read their own keys from params and copy them into the shared builder. Later
 * setters can depend on earlier ones: setGroup may replace the grouping chosen by setGrouping. The
 * builder is returned unbuilt, so callers can still adjust it.
 */
package wc.jetty.jal.cloud;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LoginAccount;
import unnamed.CategoryData;
import unnamed.DashboardChartConfig;
import unnamed.GroupAccessList;
import unnamed.GaiDirectInterfaceWrapper;
import unnamed.ServiceLocator;
import unnamed.DeviceAddress;
import unnamed.SystemTimeframes;

import wc.utils.logging.logging;
import wc.utils.timeframes.Timeframe;

public class DashboardChartConfigBuilderWrapper{
    private static final String CURRENT_CLASS_NAME       = "DashboardChartConfigBuilderWrapper";

    private final DashboardChartConfig.Builder builder;
    private final DeviceAddress                key;
    private final JSONObject                params;
    private final String                    username;
    private final GroupAccessList           cld;

    /**
     * Creates the builder from the device key and loads the access list at once, so every setter
     * in the chain can rely on cld being non-null; an unknown user fails here, before any
     * parameter is read.
     */
    private DashboardChartConfigBuilderWrapper(DeviceAddress key, JSONObject params, String username) {
        this.key = key;
        this.params = params;
        this.username = username;
        this.builder = DashboardChartConfig.builder(key);
        this.cld = getCredentials();
    }

    /**
     * Looks up the login by name, then fetches its category data for this device, passing the
     * admin flag along; either lookup coming back null ends construction with an
     * IllegalArgumentException naming the user.
     */
    private GroupAccessList getCredentials() {
        LoginAccount reportingAccount = ServiceLocator.getAccountStore().findByUsername(username);
        if (reportingAccount == null) {
            throw new IllegalArgumentException("Invalid logon account " + username);
        }
        GroupAccessList ret;
        ret = ServiceLocator.getCategoryStore(key).get(reportingAccount.getLoginId(), reportingAccount.isAdmin());
        if (ret == null)
        {
            throw new IllegalArgumentException("No meta data for logon account " + username);
        }
        return ret;
    }


    /**
     * Runs the setters in this exact order on a fresh wrapper. The access restriction and disabled
     * categories come first and always apply. setGroup comes after setGrouping so it can downgrade
     * a GROUP grouping, and setTrafficType comes after setMetric. Any setter can throw, for a
     * missing required key, a bad date or a denied group, and then no builder is returned.
     */
    public static DashboardChartConfig.Builder createConfigBuilder(DeviceAddress key, JSONObject params, String username) {
        return new DashboardChartConfigBuilderWrapper(key, params, username)
                .setAccessAccountRestriction()
                .setDisabledCategories()
                .setIndex()
                .setType()
                .setMetric()
                .setGrouping()
                .setSize()
                .setSubGrouping()
                .setSubSize()
                .setClassification()
                .setGroup()
                .setLogfileSourceRestriction()
                .setTimeframe()
                .setUser()
                .setIp()
                .setCategory()
                .setNetworkSegment()
                .setAppSite()
                .setApplication()
                .setCountry()
                .setProtocol()
                .setAction()
                .setTrafficType()
                .getBuilder();
    }

    /**
     * A "timezoneid" parameter wins over the device's configured zone; an unknown zone id makes
     * ZoneId.of throw rather than fall back.
     */
    private ZoneId getTimeZoneId() {
        if(params.has("timezoneid")) {
            return ZoneId.of(params.getString("timezoneid"));
        }
        return ServiceLocator.getZoneSettings(key).getTimeZone();
    }

    /**
     * "timeoption" is required, because getString throws when it is absent. A named timeframe that
     * the catalog finds takes precedence; explicit start and stop are used only when the name is
     * not found, and if neither applies no times are set at all.
     */
    private DashboardChartConfigBuilderWrapper setTimeframe() {
        final SystemTimeframes catalog = new SystemTimeframes();
        final Optional<Timeframe> timeframe = catalog.findByName(params.getString("timeoption"));
        final ZoneId zoneId = getTimeZoneId();
        if(timeframe.isPresent()) {
            Timeframe.Bounds tfTimes = timeframe.get().getBounds(zoneId);
            // The end is pushed one second past the given end, so an end of 23:59:59 becomes
            // 00:00:00 of the next day. The comparison range below gets the same shift.
            builder.setTimes(tfTimes.getStart().atZone(zoneId), tfTimes.getEnd().atZone(zoneId).plusSeconds(1));
            if(params.optBoolean("comparetimeframes", false)) {
                builder.setSecondaryTimes(tfTimes.getCompareStart().atZone(zoneId), tfTimes.getCompareEnd().atZone(zoneId).plusSeconds(1));
            }
        } else if(params.has("timestart") && params.has("timestop")) {
            // Explicit times must match this pattern exactly, e.g. "2020-01-31 23:59:59"; anything
            // else throws DateTimeParseException.
            final DateTimeFormatter serverFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            builder.setTimes(LocalDateTime.parse(params.getString("timestart"), serverFormat).atZone(zoneId),
                    LocalDateTime.parse(params.getString("timestop"), serverFormat).atZone(zoneId).plusSeconds(1));
        }

        return this;
    }

    /**
     * Maps a chart key from the request to a Grouping. Unknown keys, the empty string that
     * optString returns for a missing key, and null all give an empty Optional, so callers leave
     * the grouping untouched instead of failing.
     */
    private Optional<DashboardChartConfig.Grouping> getGrouping(String chart) {
        if(null != chart) {
            switch (chart) {
                case "users":
                    return Optional.of(DashboardChartConfig.Grouping.USER);
                case "sites":
                    return Optional.of(DashboardChartConfig.Grouping.DOMAIN);
                case "categories":
                    return Optional.of(DashboardChartConfig.Grouping.CATEGORY);
                case "ip.keyword":
                    return Optional.of(DashboardChartConfig.Grouping.IP);
                case "applications":
                    return Optional.of(DashboardChartConfig.Grouping.APPLICATION);
                case "actions":
                    return Optional.of(DashboardChartConfig.Grouping.ACTION);
                case "classifications":
                    return Optional.of(DashboardChartConfig.Grouping.CLASSIFICATION);
                case "groups":
                    return Optional.of(DashboardChartConfig.Grouping.GROUP);
                case "appsites":
                    return Optional.of(DashboardChartConfig.Grouping.APPSITE);
                case "networks":
                    return Optional.of(DashboardChartConfig.Grouping.NETWORK);
                case "enterprise":
                    return Optional.of(DashboardChartConfig.Grouping.NOGROUP);
                case "traffic":
                    return Optional.of(DashboardChartConfig.Grouping.DENIED);
                case "useragents":
                    return Optional.of(DashboardChartConfig.Grouping.USERAGENT);
                case "contenttype.keyword":
                    return Optional.of(DashboardChartConfig.Grouping.CONTENTTYPE);
                case "countries":
                    return Optional.of(DashboardChartConfig.Grouping.COUNTRY);
                case "protocols":
                    return Optional.of(DashboardChartConfig.Grouping.PROTOCOL);
                case "resultcode":
                    return Optional.of(DashboardChartConfig.Grouping.RESULTCODE);
                case "assignedip.keyword":
                    return Optional.of(DashboardChartConfig.Grouping.ASSIGNEDIP);
                case "deviceos.keyword":
                    return Optional.of(DashboardChartConfig.Grouping.DEVICEOS);
                case "devicename.keyword":
                    return Optional.of(DashboardChartConfig.Grouping.DEVICENAME);
                case "o365.user":
                    return Optional.of(DashboardChartConfig.Grouping.O365_USERNAME);
                case "o365.ip":
                    return Optional.of(DashboardChartConfig.Grouping.O365_IP);
                case "o365.operation":
                    return Optional.of(DashboardChartConfig.Grouping.O365_OPERATION);
                case "o365.filename":
                    return Optional.of(DashboardChartConfig.Grouping.O365_FILENAME);
                case "o365.onedrive.file.directory":
                    return Optional.of(DashboardChartConfig.Grouping.O365_FILEDIRECTORY);
                case "o365.onedrive.file.extension":
                    return Optional.of(DashboardChartConfig.Grouping.O365_FILEEXTENSION);
                case "o365.city":
                    return Optional.of(DashboardChartConfig.Grouping.O365_CITY);
                case "o365.country":
                    return Optional.of(DashboardChartConfig.Grouping.O365_COUNTRY);
                case "o365.region":
                    return Optional.of(DashboardChartConfig.Grouping.O365_REGION);
                case "o365.provider":
                    return Optional.of(DashboardChartConfig.Grouping.O365_EVENTPROVIDER);
                case "o365.action":
                    return Optional.of(DashboardChartConfig.Grouping.O365_EVENTACTION);
                case "o365.category":
                    return Optional.of(DashboardChartConfig.Grouping.O365_EVENTCATEGORY);
                case "o365.type":
                    return Optional.of(DashboardChartConfig.Grouping.O365_EVENTTYPE);
                case "o365.outcome":
                    return Optional.of(DashboardChartConfig.Grouping.O365_EVENTOUTCOME);
                case "o365.useragent.original":
                    return Optional.of(DashboardChartConfig.Grouping.O365_USERAGENT);
                case "o365.useragent.os":
                    return Optional.of(DashboardChartConfig.Grouping.O365_OS);
                default:
                    return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

    private DashboardChartConfigBuilderWrapper setGrouping() {
        Optional<DashboardChartConfig.Grouping> groupTypeOpt = getGrouping(params.optString("chart"));
        if(groupTypeOpt.isPresent()){
            builder.setGrouping(groupTypeOpt.get());
        }

        return this;
    }

    private DashboardChartConfigBuilderWrapper setSubGrouping() {
        final Optional<DashboardChartConfig.Grouping> groupTypeOpt = getGrouping(params.optString("subchart"));
        if(groupTypeOpt.isPresent()) {
            builder.setSubgrouping(groupTypeOpt.get());
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setSize() {
        // -1 marks "not given"; optInt also returns it for a non-numeric value, and an explicit -1
        // is ignored in the same way.
        final int size = params.optInt("size", -1);
        if(size != -1) {
            builder.setGroupingSize(size);
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setSubSize() {
        final int size = params.optInt("subsize", -1);
        if(size != -1) {
            builder.setSubgroupingSize(size);
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setType() {
        // Only "top" and "trend" are recognised, matched case-sensitively; any other value leaves
        // the builder's chart type as it was.
        String chartType = params.optString("type", "");

        if("top".equals(chartType)) {
            builder.setType(DashboardChartConfig.ChartType.TOP);
        } else if("trend".equals(chartType)) {
            builder.setType(DashboardChartConfig.ChartType.TREND);
        }

        return this;
    }

    private DashboardChartConfigBuilderWrapper setMetric() {
        // The value is lowercased once, so "Bytes" and "bytes" match alike. When the key is
        // missing, the default "hits" falls through to the HITSVISITS branch.
        final String metric = params.optString("metric", "hits").toLowerCase(Locale.ENGLISH);
        if("timeonline".equalsIgnoreCase(metric)) {
            builder.setMetric(DashboardChartConfig.Metric.TIMEONLINE);
        }else if("bytes".equalsIgnoreCase(metric)) {
            builder.setMetric(DashboardChartConfig.Metric.BYTES);
        } else if("totalbytes".equalsIgnoreCase(metric)) {
            builder.setMetric(DashboardChartConfig.Metric.TOTAL_BYTES);
        } else if("bytessent".equalsIgnoreCase(metric)) {
            builder.setMetric(DashboardChartConfig.Metric.BYTES_SENT);
        } else if("bytesreceived".equalsIgnoreCase(metric)) {
            builder.setMetric(DashboardChartConfig.Metric.BYTES_RECEIVED);
        } else {
            // Every value not matched above is treated as hits or visits, and the visit-only flag
            // is set if the text contains "visit". For example, "uniquevisits" gives HITSVISITS
            // with visit-only set to true.
            builder.setMetric(DashboardChartConfig.Metric.HITSVISITS);
            builder.setVisitOnly(metric.contains("visit"));
        }
        // This check runs whatever metric was chosen above, so "bytesdenied" falls to HITSVISITS
        // and also turns on the denied-only flag.
        if(metric.contains("denied")) {
            builder.setDeniedOnlyIfTrue(true);
        }

        return this;
    }

    private DashboardChartConfigBuilderWrapper setTrafficType() {
        // A non-empty value sets denied-only to true for "denied" (in any case) and to false for
        // any other text. This call comes after setMetric in the chain.
        final String trafficType = params.optString("comparetrafficseries", "");
        if(!trafficType.isEmpty()) {
            builder.setDeniedOnly("denied".equalsIgnoreCase(trafficType));
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setCategory() {
        final String category = params.optString("dashboardcategory", "");
        if(!category.isEmpty()) {
            builder.setCategory(category);
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setAppSite() {
        final String appsite = params.optString("dashboardappsite", "");
        if(!appsite.isEmpty()) {
            builder.setAppsite(appsite);
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setNetworkSegment() {
        final String network = params.optString("dashboardnetwork", "");
        // "all" and the literal text "null" (in any case) mean no network filter, the same as an
        // empty value.
        if(!network.isEmpty() && !"all".equalsIgnoreCase(network) && !"null".equalsIgnoreCase(network)) {
            builder.setNetworkSegment(network);
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setApplication() {
        final String application = params.optString("dashboardapplication", "");
        if(!application.isEmpty()) {
            builder.setApplication(application);
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setCountry() {
        final String country = params.optString("dashboardcountry", "");
        if(!country.isEmpty()) {
            builder.setCountry(country);
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setProtocol() {
        final String protocol = params.optString("dashboardprotocol", "");
        if(!protocol.isEmpty()) {
            builder.setProtocol(protocol);
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setAction() {
        final String action = params.optString("dashboardaction", "");
        if(!action.isEmpty()) {
            builder.setAction(action);
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setUser() {
        final String user = params.optString("dashboarduser", "");
        if(!user.isEmpty()) {
            // The sentinel "nouserselected" skips the access check but is still passed to the
            // builder as the username. Any other name must resolve to a parent group that the
            // login is allowed to see.
            if(!"nouserselected".equals(user)) {
                GaiDirectInterfaceWrapper grpTree = new GaiDirectInterfaceWrapper(ServiceLocator.getAccountService(key));
                Long userGroupId = grpTree.getParentUidOfName(user);

                if(!cld.isGroupAllowed(userGroupId)) {
                    throw new IllegalArgumentException(user + " not allowed for " + username);
                }
            }
            builder.setUsername(user);
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setIp() {
        final String ip = params.optString("dashboardip", "");
        if(!ip.isEmpty()) {
            // Works like setUser: "noipselected" bypasses the check, and any other IP is resolved
            // through the group tree and must fall under an allowed group, or the whole request
            // fails.
            if(!"noipselected".equals(ip)) {
                GaiDirectInterfaceWrapper grpTree = new GaiDirectInterfaceWrapper(ServiceLocator.getAccountService(key));
                Long userGroupId = grpTree.getParentUidOfName(ip);

                if(!cld.isGroupAllowed(userGroupId)) {
                    throw new IllegalArgumentException(ip + " not allowed for " + username);
                }
            }
            builder.setIp(ip);
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setGroup() {
        // A missing "dashboardgroup" yields -1 and adds no group filter.
        final Long gid = params.optLong("dashboardgroup", -1);
        if(gid != -1) {
            // For the root group no group filter is added. If the chart was grouped by GROUP, it
            // is switched to NOGROUP, replacing the grouping that setGrouping set earlier in the
            // chain.
            if(gid == GaiDirectInterfaceWrapper.getRootUid()){
                Optional<DashboardChartConfig.Grouping> groupTypeOpt = getGrouping(params.optString("chart"));
                if(groupTypeOpt.isPresent()) {
                    if(DashboardChartConfig.Grouping.GROUP == groupTypeOpt.get()) {
                        builder.setGrouping(DashboardChartConfig.Grouping.NOGROUP);
                    }
                }
            } else {
                final GaiDirectInterfaceWrapper grpTree = new GaiDirectInterfaceWrapper(ServiceLocator.getAccountService(key));
                // The name is looked up before the access check so that the error message can
                // include it; the filter is applied by name, not by id.
                final String groupName = grpTree.getNameByUid(gid);
                if(!cld.isGroupAllowed(gid)) {
                    throw new IllegalArgumentException(groupName + " with id " + gid + " not allowed for " + username);
                }

                builder.setGroup(groupName);
            }
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setIndex() {
        if(params.has("index")) {
            builder.setIndex(String.format("wc%s-%%s*/", params.getString("index")));
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setClassification() {
        if(params.has("compareclassificationseries")) {
            final String clss = params.getString("compareclassificationseries");
            // Capitalises the first letter and lowercases the rest, e.g. "DENIED" becomes
            // "Denied". An empty string makes substring throw StringIndexOutOfBoundsException.
            final String decap = clss.substring(0,1).toUpperCase(Locale.ENGLISH)
                    + clss.substring(1).toLowerCase(Locale.ENGLISH);
            builder.setClassification(decap);
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setAccessAccountRestriction()
    {
        // Logins with access to every group get no restriction. Otherwise each allowed group id is
        // turned into its name, and the HashSet drops duplicate names before they are handed to
        // the builder.
        if (!cld.isAllGroupsAllowed() )
        {
            GaiDirectInterfaceWrapper grpTree = new GaiDirectInterfaceWrapper(ServiceLocator.getAccountService(key));
            Collection<String> allowedGroupNames = cld.getGroupIds().stream()
                    .map( gid -> grpTree.getNameByUid(gid)).collect(HashSet::new, HashSet::add, HashSet::addAll);

            builder.addRestrictGroups(allowedGroupNames);
        }
        return this;
    }

    private DashboardChartConfigBuilderWrapper setDisabledCategories() {
        final String CodeFunction = "setDisabledCategories";
        final String configName = "DISABLED_CATEGORIES";
        Set<String> resultSet = new HashSet<>();
        // The customer setting is expected to be a JSON array of numeric category ids; each id is
        // resolved through the plugin view to its report name.
        final String disableddata = ServiceLocator.getDataValue(key, ServiceLocator.DataScope.CUSTOMER_DATA, configName);

        if(null != disableddata && !disableddata.isEmpty()){
            try {
                JSONArray jaIds = new JSONArray(disableddata);
                for (int i = 0; i < jaIds.length(); ++i) {
                    CategoryData catinfo = ServiceLocator.getPluginView(key).getCategory(jaIds.getInt(i));
                    // Ids with no known category are skipped silently.
                    if(null != catinfo) {
                        resultSet.add(catinfo.getReportName());
                    }
                }
            }catch(JSONException e) {
                // A malformed array is logged, not rethrown. Names already collected before the
                // bad entry stay in resultSet and are still applied.
                if(logging.getInstance().perrReady()) {
                    logging.getInstance().perr(
                            CURRENT_CLASS_NAME,
                            CodeFunction,
                            "ERROR: Cannot set disabled categories ("+disableddata+"). "+e);
                    logging.getInstance().perrStackTrace(
                            CURRENT_CLASS_NAME,
                            CodeFunction,
                            e);
                }
            }
        }
        // Always called, even with an empty set, whether the setting was absent or could not be
        // parsed.
        builder.addDisabledCategories(resultSet);
        return this;
    }

    private DashboardChartConfigBuilderWrapper setLogfileSourceRestriction() {
        final String config = params.optString("config", "");
        if(!config.isEmpty()) {
        }

        return this;
    }

    public DashboardChartConfig.Builder getBuilder() {
        return builder;
    }
}
