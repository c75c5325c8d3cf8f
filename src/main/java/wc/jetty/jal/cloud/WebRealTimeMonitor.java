/*
 * Manages a realtime monitoring session for a logging server. Static helpers create a session on a
 * proxy's transaction mapper and apply a full JSON configuration to it. An instance bound to one
 * session id forwards each setting, start, stop and retrieval to that session, looking it up again
 * through ServiceLocator on every call, so the object holds only that id. The usual order is
 * setCompleteConfiguration (create, configure, start), then repeated retrieve calls that turn
 * queued log records into the JSON the screen shows.
 */
package wc.jetty.jal.cloud;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.DeviceAddress;
import unnamed.GroupTree;
import unnamed.IntParser;
import unnamed.PairingCode;
import unnamed.MetricLogRecord;

import wc.cf.server.cfsCfgMaster;

/**
 * Class dedicated to manage a RealTimeMonitor session for a logging server in
 * the cloud solution
 *
 */
public class WebRealTimeMonitor extends AbstractCloudBase {
    /**
     * Renders record times as abbreviated month, day, then 12-hour time with seconds and an AM/PM
     * marker, using the default locale.
     */
    private static final DateTimeFormatter RTM_DATE_FORMAT = DateTimeFormatter.ofPattern("MMM d, hh:mm:ss a");

    /**
     * Key of the session inside the transaction mapper; every instance method passes it to
     * getSession, startSession or stopSession.
     */
    private String rtmSession;

    /**
     * Allocate a new realtime monitoring session on this proxy.
     *
     */
    public static String newRTMSession(String proxyGuid, Optional<String> newSessionId) {
        // Resolves the mapper from the proxy serial and lets it create the session; when
        // newSessionId is empty the mapper picks the id, and the returned id is what callers must
        // keep.
        return ServiceLocator.getTransactionMapper(DeviceAddress.ofSerial(proxyGuid)).createSession(newSessionId);
    }

    /**
     * Quick setup for default screen data
     *
     */
    public static String getDefaultScreenData() throws JSONException {
        // Builds {"gaidata":{"groups":[{"uid":root uid,"name":enterprise name}],"users":[]}}, a
        // single root group and no users.
        JSONObject result = new JSONObject();
        JSONObject gaidata = new JSONObject();
        JSONArray groups = new JSONArray();
        JSONObject rootGroup = new JSONObject();

        rootGroup.put("uid", GroupTree.getRootUid());
        rootGroup.put("name", GroupTree.getEnterpriseName());
        groups.put(rootGroup);

        gaidata.put("groups", groups);
        gaidata.put("users", new JSONArray());
        result.put("gaidata", gaidata);
        return result.toString();
    }

    /**
     * Parses reconfigureData once to decide which settings to apply, but setGroupsAndIds and
     * setCategories are handed the raw string and parse it again themselves. Keys that are absent
     * leave the session's setting untouched, except blockedonly, which is always written.
     */
    public static String setCompleteConfiguration(String proxyGuid, String reconfigureData) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject(reconfigureData);
        Optional<String> newSessionId = Optional.empty();

        if (data.has("source")) {
            /**
             * Look up the pairing code for the raw source.
             */
            Optional<PairingCode> code = ServiceLocator.getPairingService(DeviceAddress.fourSerial)
                .findByCode(ServiceLocator.getLogSource(DeviceAddress.fourSerial).getValue(data.getString("source")));
            // Empty when no pairing code matches the source or when the found code's getCode is
            // null; a present id makes the session a hybrid one and takes over the source handling
            // below.
            newSessionId = Optional.ofNullable(code.isPresent() ? code.get().getCode() : null);
        }

        /**
         * Generate a new RTM session.
         */
        String id = newRTMSession(proxyGuid, newSessionId);

        // The monitor is bound to the new id right away so the setters below reach the freshly
        // created session.
        WebRealTimeMonitor rtm = new WebRealTimeMonitor(proxyGuid, id);


        // A user filter from the request is applied only for non-hybrid sessions; a hybrid session
        // gets its filter at the end instead.
        if (!newSessionId.isPresent()) {
            // In local mode the request's source is ignored and the filter is forced to "LOCAL".
            if (cfsCfgMaster.productInfo.isLocalMode()) {
                /**
                 * Local mode. Set the source to local.
                 */
                rtm.setSource("LOCAL");
            } else if (!"all".equalsIgnoreCase(data.optString("source", "all"))) {
                rtm.setSource(data.getString("source"));
            }
        }
        if (data.has("ids") || data.has("groups")) {
            rtm.setGroupsAndIds(reconfigureData);
        }
        if (data.has("maxresults")) {
            rtm.setMaxResults(data.getString("maxresults"));
        }
        if (data.has("challengerequests")) {
            rtm.setAuthenticationChallengeRequests(data.getBoolean("challengerequests"));
        }
        if (data.has("authtype")) {
            rtm.setShowAuthenticationType(data.getBoolean("authtype"));
        }
        if (data.has("wrapurls")) {
            rtm.setWrapUrls(data.getBoolean("wrapurls"));
        }
        if (data.has("updatefrequency")) {
            rtm.setUpdateFrequency(data.getString("updatefrequency"));
        }
        if (data.has("allcategories") || data.has("categories")) {
            rtm.setCategories(reconfigureData);
        }
        // Written even when the key is missing, so a reconfiguration without blockedonly turns the
        // blocked-only filter off.
        rtm.setShowOnlyBlocked(data.optBoolean("blockedonly", false));

        // Applied after every other setting so the hybrid session id is the filter that stays on
        // the session.
        if (newSessionId.isPresent()) {
            /**
             * Explicitly set the source to the hybrid session.
             */
            rtm.setSource(newSessionId.get());
        }

        // The reply is built before start; start's own result string is discarded.
        result.put("rtmsession", id);
        result.put("success", "true");


        rtm.start();
        return result.toString();
    }


    /**
     * Binds this monitor to a specific rtmSession.
     *
     * @param ident
     * @param rtmSession
     */
    public WebRealTimeMonitor(String ident, String rtmSession) {
        // The ident goes to the base class and comes back through getIdent, which every method
        // below uses to find the transaction mapper.
        super(ident);
        this.rtmSession = rtmSession;

    }

    /**
     * Explicitly call to have the realtime monitor to start pulling data.
     *
     */
    public String start() {
        // Starts pulling data into the session; the reply is fixed, whatever the mapper does.
        ServiceLocator.getTransactionMapper(getIdent()).startSession(rtmSession);
        return "{\"success\":true}";
    }

    /**
     * Explicitly call to have the realtime monitor to stop pulling data
     *
     */
    public String stop() {
        // Stops pulling for this session; the reply is fixed, whatever the mapper does.
        ServiceLocator.getTransactionMapper(getIdent()).stopSession(rtmSession);
        return "{\"success\":true}";
    }

    /**
     * Get the most recent data entries and set the JSON data object
     *
     * @throws JSONException
     */
    public String retrieve() throws JSONException {
        JSONObject jsonData = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        // A pollable session that is not active means the hybrid link is down, so an error is
        // reported and no records are drained.
        if (ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).isPollable() &&
                !ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).isActive()) {
            jsonData.put("error", "Hybrid link is not available at this time");
        } else {
            // The detailed flag set by setShowAuthenticationType decides whether the
            // authentication value is appended to the user name, giving "name(auth)".
            boolean isBlueCoat = ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).isDetailed();
            List<MetricLogRecord> results = ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).drain();
            // Sorts descending by timestamp, since the comparator compares b to a.
            Collections.sort(results, (a, b) -> b.getDateTime().compareTo(a.getDateTime()));
            for (MetricLogRecord e : results) {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put("ip", e.getUserInfo().getIp());
                jsonResult
                        .put("id", e.getUserInfo().getUsername() + (isBlueCoat ? "(" + e.getUserInfo().getAuthentication() + ")" : ""));
                jsonResult.put("datetime", e.getDateTime().format(RTM_DATE_FORMAT));
                jsonResult.put("categoryname", e.getMetrics().getCategory());
                jsonResult.put("appsite", e.getMetrics().getAppSite());
                jsonResult.put("url", e.getRequest().getUrl());
                // The link text is filled with the same URL as the url field.
                jsonResult.put("linktext", e.getRequest().getUrl());
                // Blocked content is checked first, so a record that is both blocked content and
                // blocked reports "content".
                if (e.getMetrics().isBlockedContent()) {
                    jsonResult.put("status", "content");
                } else {
                    jsonResult.put("status", e.getMetrics().isBlocked() ? "blocked" : "allowed");
                }
                jsonArray.put(jsonResult);
            }
        }


        jsonData.put("records", jsonArray);
        jsonData.put("rtmsession", rtmSession);

        // A non-empty session status replaces any hybrid-link error set above and also suppresses
        // "success", even when records were returned.
        if (!ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).getStatus().isEmpty()) {
            jsonData.put("error", ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).getStatus());
        }

        if (!jsonData.has("error")) {
            jsonData.put("success", true);
        }
        return jsonData.toString();
    }


    /**
     * Set the groups and users for the realtime monitor
     *
     */
    public String setGroupsAndIds(String data) throws JSONException {
        List<String> ids = new ArrayList<String>();
        List<Long> groups = new ArrayList<Long>();

        JSONObject idsAndGroups = new JSONObject(data);
        if (idsAndGroups.has("ids")) {
            // The bar is escaped because split takes a regular expression, and an unescaped bar
            // would split between every character.
            ids.addAll(Arrays.asList(idsAndGroups.getString("ids").split("\\|")));
        }
        if (idsAndGroups.has("groups")) {
            for (String g : idsAndGroups.getString("groups").split(",")) {
                // Each comma-separated piece is parsed with -1L supplied as the default value.
                groups.add(Long.valueOf(IntParser.parseLong(-1L, g)));
            }
        }

        ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).getMatcher().setGroupIds(groups);
        ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).getMatcher().setUsers(ids);

        return "{\"success\":true}";
    }

    /**
     * Set the categories for the realtime monitor
     *
     */
    public String setCategories(String data) throws JSONException {
        JSONObject categoryObject = new JSONObject(data);

        if (categoryObject.has("allcategories") && categoryObject.getBoolean("allcategories")) {
            ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).clearCategories();
        }

        if (categoryObject.has("categories")) {
            List<String> cat = new ArrayList<String>();
            JSONArray catArray = categoryObject.getJSONArray("categories");
            for (int i = 0; i < catArray.length(); i++) {
                cat.add(catArray.getString(i));
            }
            ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).setCategories(cat);
        }

        return "{\"success\":true}";
    }

    /**
     * Set the max results for the monitor
     *
     */
    public String setMaxResults(String data) {
        // Falls back to 50 when the text does not parse; the value becomes the session's record
        // limit.
        int nmax = IntParser.parseInt(50, data);
        ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).setLimit(nmax);
        return "{\"success\":true}";
    }

    /**
     * Set the authentication requests monitoring for the realtime monitor
     *
     */
    public String setAuthenticationChallengeRequests(boolean v) {
        // Stored on the session as its show407 flag.
        ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).setShow407(v);
        return "{\"success\":true}";
    }

    /**
     * Set the authentication type monitoring for the realtime monitor
     *
     */
    public String setShowAuthenticationType(boolean v) {
        // Sets the detailed flag that retrieve reads to append the authentication value to each
        // user id.
        ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).setDetailed(v);
        return "{\"success\":true}";
    }

    /**
     * Write back whether URLs are to be wrapped or not
     *
     */
    public String setWrapUrls(boolean v) {
        ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).setWrapUrls(v);
        return "{\"success\":true}";
    }

    /**
     * Set the source location.
     *
     */
    public String setSource(String source) {
        // The source becomes the session's user filter; setCompleteConfiguration passes "LOCAL", a
        // named source or a hybrid session id here.
        ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).setUserFilter(source);
        return "{\"success\":true}";
    }

    /**
     * Set the refresh rate (retrieval frequency) for the realtime monitor
     *
     */
    public String setUpdateFrequency(String updatefrequency) {
        // Falls back to 5 when the text does not parse, and the number is stored as the session's
        // batch size.
        int nfreq = IntParser.parseInt(5, updatefrequency);
        ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).setBatchSize(nfreq);
        return "{\"success\":true}";
    }

    /**
     * Set whether only blocked records will be retrieved by the realtime
     * monitor
     *
     */
    public String setShowOnlyBlocked(boolean onlyBlocked) {
        ServiceLocator.getTransactionMapper(getIdent()).getSession(rtmSession).setShowOnlyBlocked(onlyBlocked);
        return "{\"success\":true}";
    }
}
