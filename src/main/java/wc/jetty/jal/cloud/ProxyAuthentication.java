/*
 * Handles JSON requests for proxy authentication bypass rules, authentication monitor records and
 * the conditions for upgrading monitor records into bypass rules. Most public methods parse the
 * request string with org.json, act through ServiceLocator services (several scoped by getIdent()
 * from the base class) and return a JSON string carrying either "error" or "success". Every method
 * that adds, updates, toggles or removes a bypass rule then calls syncSecondaries. The two listing
 * methods filter by case-insensitive substring, sort with a comparator factory and serialize
 * through the private helpers, which format times with DATE_FORMATTER in the system zone.
 */
package wc.jetty.jal.cloud;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.CalProxy;
import unnamed.GaiUser;
import unnamed.GaiRecord;
import unnamed.GaiDirectInterfaceWrapper;
import unnamed.DeviceAddress;
import unnamed.AccountService;
import unnamed.AuthenticationMonitorInfo;
import unnamed.MonitorInfoComparatorFactory;
import unnamed.MonitorInfoSort;
import unnamed.BypassConfig;
import unnamed.BypassConfigComparatorFactory;
import unnamed.BypassSortConfig;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;

public class ProxyAuthentication extends AbstractCloudBase
{
    /**
     * A 12-hour clock with an AM/PM marker and no year, so a time renders like "03/07 02:05 PM".
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MM/dd hh:mm a");

    public ProxyAuthentication(String data)
    {
        super(data);
    }

    /**
     * Turns one monitor record into a bypass rule, marks the record cleared and returns the
     * record's url and user agent.
     */
    public final String upgradeMonitorInfoToBypassConfig(String data)
    {
        JSONObject resp = new JSONObject();

        JSONObject info = new JSONObject(data);

        // A missing id returns an error before any lookup; malformed JSON or a non-integer id
        // makes org.json throw instead.
        if (!info.has("id")) {
            resp.put("error", "No monitor info id passed in.");
            return resp.toString();
        }

        int id = info.getInt("id");

        Optional<AuthenticationMonitorInfo> optInfo = ServiceLocator.getAuthenticationMonitor(getIdent()).findById(id);
        if (!optInfo.isPresent()) {
            resp.put("error", String.format("Monitor info id  %d not found.", id));
            return resp.toString();
        }

        AuthenticationMonitorInfo monInfo = optInfo.get();
        resp.put("url", monInfo.getUrl());
        resp.put("useragent", monInfo.getUserAgent());
        // Site authentication records bypass the url for every user agent ("*"); any other reason
        // bypasses only the recorded user agent, with reason PROXY_AUTHENTICATION.
        if (monInfo.getReason() == AuthenticationMonitorInfo.Reason.SITE_AUTHENTICATION) {
            ServiceLocator.getBypassService().addBypass(new BypassConfig(monInfo.getUrl(), "*", BypassConfig.BypassReason.SITE_AUTHENTICATION));
        }
        else {
            ServiceLocator.getBypassService().addBypass(new BypassConfig(monInfo.getUrl(), monInfo.getUserAgent(), BypassConfig.BypassReason.PROXY_AUTHENTICATION));
        }

        // Clearing runs only after addBypass returns, so an exception there leaves the record in
        // place.
        ServiceLocator.getAuthenticationMonitor(getIdent()).markCleared(monInfo);

        syncSecondaries();

        resp.put("success", true);
        return resp.toString();
    }

    /**
     * Flips the disabled state of one bypass rule found by id.
     */
    public final String toggleBypassConfig(String data)
    {
        JSONObject resp = new JSONObject();

        JSONObject info = new JSONObject(data);

        if (!info.has("id")) {
            resp.put("error", "No bypass config id passed in.");
            return resp.toString();
        }

        int id = info.getInt("id");

        Optional<BypassConfig> optInfo = ServiceLocator.getBypassService().findById(id);
        if (!optInfo.isPresent()) {
            resp.put("error", String.format("Bypass entry id  %d not found.", id));
            return resp.toString();
        }

        // Passes the inverse of the entry's current isBlocked value, so repeated calls alternate
        // the state.
        ServiceLocator.getBypassService().setBypassDisabled(id, !optInfo.get().isBlocked());

        syncSecondaries();

        // These values come from the entry looked up before the toggle.
        resp.put("url", optInfo.get().getUrl());
        resp.put("useragent", optInfo.get().getUserAgent());

        resp.put("success", true);
        return resp.toString();
    }

    /**
     * Removes one bypass rule by id and reports what it held.
     */
    public final String deleteBypassConfig(String data)
    {
        JSONObject resp = new JSONObject();

        JSONObject info = new JSONObject(data);

        if (!info.has("id")) {
            resp.put("error", "No bypass config id passed in.");
            return resp.toString();
        }

        int id = info.getInt("id");

        Optional<BypassConfig> optInfo = ServiceLocator.getBypassService().findById(id);
        if (!optInfo.isPresent()) {
            resp.put("error", String.format("Bypass config id  %d not found.", id));
            return resp.toString();
        }

        ServiceLocator.getBypassService().removeBypass(id);

        syncSecondaries();

        // The Optional was filled before removal, so the url and user agent are still readable
        // here.
        resp.put("url", optInfo.get().getUrl());
        resp.put("useragent", optInfo.get().getUserAgent());

        resp.put("success", true);
        return resp.toString();
    }

    /**
     * Adds a USER bypass rule, or replaces the rule with the given id, and can create an account
     * for the rule's username.
     */
    public final String updateBypassConfig(String data)
    {
        JSONObject resp = new JSONObject();

        JSONObject entry = new JSONObject(data);
        // Both keys must be present. The "*" defaults below then apply only when a value is JSON
        // null, while "-" for username is the usual case and means no username.
        if (!entry.has("url") || !entry.has("useragent")) {
            resp.put("error", "Bypass config does not contain url and useragent");
            resp.put("arg", data);
            return resp.toString();
        }

        String url = entry.optString("url", "*");
        String ua = entry.optString("useragent", "*");
        String username = entry.optString("username", "-");

        BypassConfig bypassConfig = new BypassConfig(url, ua, username, BypassConfig.BypassReason.USER);
        // An id selects an update of that entry; without one a new entry is added.
        if (entry.has("id")) {
            int id = entry.getInt("id");
            ServiceLocator.getBypassService().updateBypass(id, bypassConfig);
            resp.put("msg", String.format("Bypass config id %d updated", id));
        }
        else {
            ServiceLocator.getBypassService().addBypass(bypassConfig);
            resp.put("msg", "Bypass config added");
        }


        // Account creation is skipped in standalone mode and when no username was given.
        if (!cfsCfgMaster.settings.isStandalone() && !"-".equals(username)) {
            // Create a user for the given username if it does not exist yet.
            AccountService accountSession = ServiceLocator.getAccountService(DeviceAddress.fourSerial);

            GaiDirectInterfaceWrapper gaiTree = new GaiDirectInterfaceWrapper(accountSession);

            if (gaiTree.findNode(username) == null) {
                // The ungrouped node serves as a template; its properties are copied and name, uid
                // and fullname are overwritten. If that node is absent no account is created and
                // nothing is reported.
                GaiUser gaiUser = gaiTree.getNodeByUid(GaiDirectInterfaceWrapper.getUngroupedUid());
                if (gaiUser != null) {
                    GaiRecord gaiRecord = gaiUser.toGaiProperties();
                    gaiRecord.putField("name", username);
                    gaiRecord.putField("uid", "0");
                    gaiRecord.putField("fullname", "-");

                    accountSession.newAddOperation(gaiRecord).provide();
                }
            }
        }

        // Runs after both the rule change and any account creation.
        syncSecondaries();

        resp.put("url", bypassConfig.getUrl());
        resp.put("useragent", bypassConfig.getUserAgent());
        resp.put("success", true);
        return resp.toString();
    }

    /**
     * Deletes all monitor records for this ident; unlike the bypass changes, nothing is sent to
     * secondaries.
     */
    public final String clearMonitorInfo()
    {
        JSONObject resp = new JSONObject();

        ServiceLocator.getAuthenticationMonitor(getIdent()).clearAll();
        resp.put("success", true);
        return resp.toString();
    }

    /**
     * Sends authentication data to the array's secondaries, using a new CalProxy each time; with
     * no secondaries it does nothing.
     */
    private void syncSecondaries()
    {
        if (array.getInstance().hasSecondaries()) {
            CalProxy secondaryDataSender = new CalProxy();
            secondaryDataSender.sendAuthenticationData(array.getInstance().arraysCommGet());
        }
    }

    /**
     * Builds one list entry for a bypass rule.
     */
    private static JSONObject serializeBypassConfig(BypassConfig bypassConfig)
    {
        JSONObject obj = new JSONObject();
        obj.put("id", bypassConfig.getId());
        obj.put("url", bypassConfig.getUrl());
        obj.put("useragent", bypassConfig.getUserAgent());
        // "-" marks a rule without a username, so the key is left out.
        if (!"-".equals(bypassConfig.getUsername())) {
            obj.put("username", bypassConfig.getUsername());
        }
        // Instant.MIN stands for never used; isAfter is false only for that value, so "lasttime"
        // is omitted then.
        if (bypassConfig.getLastUsed().isAfter(Instant.MIN)) {
            obj.put("lasttime", bypassConfig.getLastUsed().atZone(ZoneId.systemDefault()).format(DATE_FORMATTER));
        }
        obj.put("count", bypassConfig.getHitCount());
        obj.put("reason", bypassConfig.getReason().toString());
        obj.put("disabled", bypassConfig.isBlocked());
        // LIST rules are reported as not deletable; every other reason is deletable.
        obj.put("deletable", bypassConfig.getReason() != BypassConfig.BypassReason.LIST);
        return obj;
    }

    /**
     * Builds one list entry for a monitor record, with the same time handling as
     * serializeBypassConfig.
     */
    private static JSONObject serializeMonitorInfo(AuthenticationMonitorInfo monitorInfo)
    {
        JSONObject obj = new JSONObject();
        obj.put("id", monitorInfo.getId());
        obj.put("ip", monitorInfo.getIp());
        obj.put("url", monitorInfo.getUrl());
        obj.put("useragent", monitorInfo.getUserAgent());
        if (monitorInfo.getCreatedAt().isAfter(Instant.MIN)) {
            obj.put("inittime", monitorInfo.getCreatedAt().atZone(ZoneId.systemDefault()).format(DATE_FORMATTER));
        }
        if (monitorInfo.getLastSeen().isAfter(Instant.MIN)) {
            obj.put("lasttime", monitorInfo.getLastSeen().atZone(ZoneId.systemDefault()).format(DATE_FORMATTER));
        }
        obj.put("count", monitorInfo.getHits());
        obj.put("reason", monitorInfo.getReason().toString());
        // Monitor records are never disabled and always deletable, so these constant values give
        // them the same keys as bypass entries.
        obj.put("disabled", false);
        obj.put("deletable", true);
        return obj;
    }

    /**
     * Lists bypass rules after optional filtering and sorting.
     */
    public final String getBypassConfigs(String data)
    {
        JSONObject resp = new JSONObject();

        JSONObject args = new JSONObject(data);

        JSONObject sortInfo = args.optJSONObject("sort");
        // With no sort object, the empty one yields field "" and ascending order.
        if (sortInfo == null) {
            sortInfo = new JSONObject();
        }
        JSONObject filterInfo = args.has("filter") ? args.optJSONObject("filter") : new JSONObject();

        // When true, only rules with a hit count above zero are kept.
        boolean hasCount = filterInfo.optBoolean("hascount", false);

        String url = filterInfo.optString("url", "").toLowerCase(Locale.getDefault());
        String useragent = filterInfo.optString("useragent", "").toLowerCase(Locale.getDefault());
        String username = filterInfo.optString("username", "").toLowerCase(Locale.getDefault());

        BypassSortConfig bypassSortConfig = new BypassSortConfig(sortInfo.optString("field"), sortInfo.optBoolean("desc", false));

        JSONArray bypassEntries = new JSONArray();
        // All filters must pass for an entry to be listed.
        ServiceLocator.getBypassService().getBypasses().stream()
            .filter(bypassConfig -> !hasCount || bypassConfig.getHitCount() > 0L)
            .filter(bypassConfig -> url.isEmpty() || bypassConfig.getUrl().toLowerCase(Locale.getDefault()).contains(url))
            .filter(bypassConfig -> useragent.isEmpty() || bypassConfig.getUserAgent().toLowerCase(Locale.getDefault()).contains(useragent))
            .filter(bypassConfig -> username.isEmpty() || bypassConfig.getUsername().toLowerCase(Locale.getDefault()).contains(username))
            .sorted(BypassConfigComparatorFactory.comparatorFor(bypassSortConfig))
            .map(ProxyAuthentication::serializeBypassConfig)
            .forEach(b -> bypassEntries.put(b));

        resp.put("entries", bypassEntries);
        resp.put("success", true);

        return resp.toString();
    }

    /**
     * Lists monitor records for this ident, filtered by ip, url, user agent and age, then sorted.
     */
    public final String getMonitorInfo(String data)
    {
        JSONObject resp = new JSONObject();

        JSONObject info = new JSONObject(data);

        JSONObject sortInfo = info.optJSONObject("sort");
        if (sortInfo == null) {
            sortInfo = new JSONObject();
        }
        JSONObject filterInfo = info.has("filter") ? info.optJSONObject("filter") : new JSONObject();

        String ip = filterInfo.optString("ip", "").toLowerCase(Locale.getDefault());
        String url = filterInfo.optString("url", "").toLowerCase(Locale.getDefault());
        String useragent = filterInfo.optString("useragent", "").toLowerCase(Locale.getDefault());
        // Keeps only records created more than that many seconds ago, 2 by default. With inittime
        // 60 at 12:00:00, only records created before 11:59:00 are listed, and the default hides
        // records from the last two seconds.
        Instant inittime = Instant.now().minusSeconds(filterInfo.optInt("inittime", 2));

        MonitorInfoSort monitorInfoSort = new MonitorInfoSort(sortInfo.optString("field"), sortInfo.optBoolean("desc", false));

        JSONArray monitorInfoJson = new JSONArray();
        ServiceLocator.getAuthenticationMonitor(getIdent()).getAll().stream()
            .filter(monitorInfo -> ip.isEmpty() || monitorInfo.getIp().toLowerCase(Locale.getDefault()).contains(ip))
            .filter(monitorInfo -> url.isEmpty() || monitorInfo.getUrl().toLowerCase(Locale.getDefault()).contains(url))
            .filter(monitorInfo -> useragent.isEmpty() || monitorInfo.getUserAgent().toLowerCase(Locale.getDefault()).contains(useragent))
            .filter(monitorInfo -> monitorInfo.getCreatedAt().isBefore(inittime))
            .sorted(MonitorInfoComparatorFactory.forSortOptions(monitorInfoSort))
            .map(ProxyAuthentication::serializeMonitorInfo)
            .forEach(m -> monitorInfoJson.put(m));

        resp.put("entries", monitorInfoJson);
        resp.put("success", true);

        return resp.toString();
    }

    /**
     * Reads the value from a system property, 10 when unset; a non-integer property value makes
     * parseInt throw.
     */
    public String getRententionTime()
    {
        JSONObject resp = new JSONObject();

        resp.put("time", Integer.parseInt(System.getProperty("wc.proxy.authentication.monitor.expiration", "10")));
        resp.put("success", true);

        return resp.toString();
    }

    /**
     * Stores whichever of enabled, count and time are present; absent keys leave the stored values
     * unchanged.
     */
    public String setUpgradeConditions(String data)
    {
        JSONObject resp = new JSONObject();

        JSONObject info = new JSONObject(data);

        if (info.has("enabled")) {
            // Values are stored as strings and parsed back by getUpgradeConditions.
            ServiceLocator.getCustomerDataStore(getIdent()).put("KV_AUTHENTICATION_UPGRADE_ENABLED", Boolean.toString(info.getBoolean("enabled")));
        }
        if (info.has("count")) {
            ServiceLocator.getCustomerDataStore(getIdent()).put("KV_AUTHENTICATION_UPGRADE_MATCH_COUNT", Integer.toString(info.getInt("count")));
        }
        if (info.has("time")) {
            ServiceLocator.getCustomerDataStore(getIdent()).put("KV_AUTHENTICATION_UPGRADE_MINIMUM_TIME", Integer.toString(info.getInt("time")));
        }

        // The configuration is reset after the writes and the other servers are told, so the
        // stored values are the ones that take effect.
        ServiceLocator.resetConfig(getIdent());
        ServiceLocator.notifyConfigured(getIdent());

        resp.put("success", true);

        return resp.toString();
    }

    /**
     * Each value comes from customer data first, then the system property, then a fixed default.
     */
    public String getUpgradeConditions()
    {
        JSONObject resp = new JSONObject();

        // Upgrading defaults to off in standalone mode and on otherwise.
        resp.put("enabled", Boolean.parseBoolean(ServiceLocator.getDataValueOr(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "KV_AUTHENTICATION_UPGRADE_ENABLED",
            System.getProperty("wc.proxy.authentication.monitor.upgrade.enabled", cfsCfgMaster.settings.isStandalone() ? "false" : "true"))));
        // Default match count is 20.
        resp.put("count", Integer.parseInt(ServiceLocator.getDataValueOr(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "KV_AUTHENTICATION_UPGRADE_MATCH_COUNT",
            System.getProperty("wc.proxy.authentication.monitor.upgrade.count", "20"))));
        // Default minimum time is 5.
        resp.put("time", Integer.parseInt(ServiceLocator.getDataValueOr(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "KV_AUTHENTICATION_UPGRADE_MINIMUM_TIME",
            System.getProperty("wc.proxy.authentication.monitor.upgrade.mintime", "5"))));
        resp.put("success", true);

        return resp.toString();
    }
}
