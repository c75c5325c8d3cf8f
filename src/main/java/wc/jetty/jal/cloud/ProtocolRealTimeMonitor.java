/*
 * Runs per-session real-time protocol monitors whose filter settings live in a static cache shared
 * by all instances. newRTMSession creates a session id with an empty filter record, and the
 * setters change that record by id. start registers a logger for the session with the logging
 * singleton, retrieve returns its pushed records, and stop removes it. Every method that needs the
 * session replies with an "Invalid session id" error when the id is not in the cache.
 */
package wc.jetty.jal.cloud;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.GroupTree;
import unnamed.IntParser;
import unnamed.NetworkManager;
import unnamed.RtmProtocolHandler;

import wc.utils.logging.logging;
import wc.utils.logging.loggingRtmProtocolFilterData;

public class ProtocolRealTimeMonitor extends AbstractCloudBase {

  private static final String CURRENT_CLASS_NAME = "ProtocolRealTimeMonitor";
  /**
   * Keyed by session id. Instances hold only the id, so any number of request objects for the same
   * id share one filter record.
   */
  private static final Cache<String, loggingRtmProtocolFilterData> sessions
          = CacheBuilder.newBuilder()
          .build();

  private final String rtmSession;

  public ProtocolRealTimeMonitor(String ident, String rtmSession) {
    super(ident);
    this.rtmSession = rtmSession;
  }

  public static String newRTMSession(final String ident) {
    // The fixed prefix plus a random UUID gives each call a new, distinct session.
    final String rtmSession = "PROTOCOL-SESSION--" + UUID.randomUUID();
    loggingRtmProtocolFilterData filterData = new loggingRtmProtocolFilterData();

    sessions.put(rtmSession, filterData);
    return rtmSession;
  }

  /**
   * The initial screen gets one group, the group-tree root named after the enterprise, and an
   * empty user list.
   */
  public static String getDefaultScreenData() throws JSONException {
      JSONObject obj = new JSONObject();

      JSONObject data = new JSONObject();

      JSONArray groups = new JSONArray();
      JSONObject addressSet = new JSONObject();
      addressSet.put("uid", GroupTree.getRootUid());
      addressSet.put("name", GroupTree.getEnterpriseName());
      groups.put(addressSet);
      data.put("groups", groups);
      data.put("users", new JSONArray()); // empty list of users
      obj.put("gaidata", data);

      return obj.toString();
  }

  /**
   * Creates a fresh session, applies only the keys present in the spec, then starts it and returns
   * the new id; the setters' own error replies are discarded. setMaxResults runs before start, so
   * even if it finds no logger it has already stored the value, and start reads it back through
   * maxResultsGet.
   */
  public static String setCompleteConfiguration(final String ident, final String config) throws JSONException {
    final JSONObject json = new JSONObject();
    final JSONObject spec = new JSONObject(config);
    final String rtmSession = newRTMSession(ident);
    final ProtocolRealTimeMonitor monitor = new ProtocolRealTimeMonitor(ident, rtmSession);
    if (spec.has("ids") || spec.has("groups")) {
      monitor.setGroupsAndIds(config);
    }
    if (spec.has("maxresults")) {
      monitor.setMaxResults(spec.getString("maxresults"));
    }
    if (spec.has("knownprotocols")) {
      monitor.setShowKnownProtocols(spec.getBoolean("knownprotocols"));
    }
    if (spec.has("updatefrequency")) {
      monitor.setUpdateFrequency(spec.getString("updatefrequency"));
    }
    json.put("rtmsession", rtmSession);
    json.put("success", "true");
    monitor.start();
    return json.toString();
  }

  public String start() {
    final loggingRtmProtocolFilterData filterData = sessions.getIfPresent(rtmSession);
    if (filterData == null) {
        return "{\"error\":\"Invalid session id. " + rtmSession + "\"}";
    }
    NetworkManager
            .getInstance()
            .getNetwork()
            .snifferGet()
            .filterSet("0");

    // Any earlier registration for this session is removed first, so a repeated start registers
    // again with the current filter data and result limit.
    logging.getInstance().removeRtmProtocol(this.rtmSession);
    logging.getInstance().addRtmProtocol(
            filterData,
            this.rtmSession,
            filterData.maxResultsGet()
    );

    return "{\"success\":true}";
  }

  public String stop() {
    logging.getInstance().removeRtmProtocol(this.rtmSession);
    return "{\"success\":true}";
  }

  public String retrieve() {
    final JSONObject json = new JSONObject();
    final JSONArray array = new JSONArray();

    final Logger rtmLogger = logging.getInstance().getRtmProtocol(this.rtmSession);
    // A missing logger, or one with no handlers, is reported as stopped. Otherwise the records
    // pushed for the session are returned along with its id.
    if (rtmLogger == null || rtmLogger.getHandlers().length == 0) {
        json.put("error", "Protocol Real-Time monitor is stopped");
    } else {
      logging.getInstance().pushRtmProtocol(this.rtmSession)
              .stream()
              .forEach((rec) -> {
                array.put(rec);
              });

      json.put("records", array);
      json.put("rtmsession", this.rtmSession);
      json.put("success", true);
    }

    return json.toString();
  }

  /**
   * Reads "ids" as a pipe-separated list and "groups" as a comma-separated list of uids; for
   * example, ids "a|b" gives [a, b] and groups "12,34" gives [12, 34]. An empty string or an
   * absent key leaves that list empty, and both lists are always written, so either one can be
   * cleared. The config is parsed before the session check, so malformed JSON throws even for an
   * unknown session.
   */
  public String setGroupsAndIds(final String config) throws JSONException {
    final List<String> ids = new ArrayList<>();
    final List<Long>   uids = new ArrayList<>();
    boolean filterUsers = true;

    JSONObject spec = new JSONObject(config);
    if( spec.has("ids")) {
        final String idSet = spec.getString("ids");
        if (!idSet.isEmpty()) {
          ids.addAll(Arrays.asList(idSet.split("\\|")));
        }
    }

    if (spec.has("groups")) {
      String groups = spec.getString("groups");

      boolean groupsEmpty = groups.isEmpty();
      if (!groupsEmpty) {
        String[] split = groups.split(",");
        for (String id : split) {
          Long uid  = IntParser.parseLongOr(-1L, id);

          uids.add(uid);
          // The root group appearing anywhere in the list turns user filtering off for the whole
          // session.
          if( uid.longValue() == GroupTree.getRootUid() ) {
              filterUsers = false;
          }
        }
      }
    }

    final loggingRtmProtocolFilterData filterData
            = sessions.getIfPresent(rtmSession);
    if (filterData == null) {
        return "{\"error\":\"Invalid session id. " + rtmSession + "\"}";
    }
    filterData.groupsSet(uids);
    filterData.idsSet(ids);
    filterData.filterUsersSet(filterUsers);
    
    return "{\"success\":true}";
  }

  /**
   * The value is stored before the logger lookup, so a later start uses it even when no logger is
   * running. The new capacity goes only to the first RtmProtocolHandler found. A logger without
   * one gets an error that reports its handler count.
   */
  public String setMaxResults(final String maxResults) {
    final loggingRtmProtocolFilterData filterData = sessions.getIfPresent(rtmSession);
    if (filterData == null) {
        return "{\"error\":\"Invalid session id. " + rtmSession + "\"}";
    }
    filterData.maxResultsSet(maxResults);
    
    Logger logger = logging.getInstance().getRtmProtocol(rtmSession);
    if (logger == null) {
        return "{\"error\":\"No logger for session id. " + rtmSession + "\"}";
    }
    for (Handler handler: logger.getHandlers()) {
      if (null == handler || !(handler instanceof RtmProtocolHandler)) {
          continue;
      }
      ((RtmProtocolHandler)handler).setCapacity( filterData.maxResultsGet() );
      return "{\"success\":true}";
    }

    return "{\"error\":\"Did not find protocol handler. " + logger.getHandlers().length + "\"}";
  }

  public String setUpdateFrequency(final String updateFrequency) {
    final loggingRtmProtocolFilterData filterData = sessions.getIfPresent(rtmSession);
    if (filterData == null) {
        return "{\"error\":\"Invalid session id. " + rtmSession + "\"}";
    }

    // Taken in seconds and stored multiplied by 1000, so "5" becomes 5000. A non-numeric string
    // throws NumberFormatException.
    filterData.updateFrequencySet(Integer.parseInt(updateFrequency) * 1000);
    return "{\"success\":true}";
  }

  public String setShowKnownProtocols(final boolean showKnownProtocols) {
    final loggingRtmProtocolFilterData filterData = sessions.getIfPresent(rtmSession);
    if (filterData == null) {
        return "{\"error\":\"Invalid session id. " + rtmSession + "\"}";
    }

    filterData.knownProtocolsSet(showKnownProtocols);
    return "{\"success\":true}";
  }
}
