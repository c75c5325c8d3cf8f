/*
 * Turns network administration requests into JSON text replies, mostly a JSONObject with either
 * "success" true or an "error" message. Almost every public method first looks up the service for
 * this instance by passing getIdent() to ServiceLocator, then reads or changes one setting. The
 * areas covered are the DNS filter service, proxy tether ports and host, the HTTPS redirect log
 * and cache, bypass IP exclusions, outbound address choice and network segment rules. Bypass IP
 * changes are saved through ProxySettingsStore before iptables is refreshed, and tether changes
 * are stored before iptables is refreshed. Segments pass through one shared serializer, and labels
 * are checked before an add or update.
 */
package wc.jetty.jal.cloud;

import com.google.common.net.InetAddresses;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import com.google.common.net.InternetDomainName;
import unnamed.AppLogger;
import unnamed.IpSpec;
import unnamed.ServiceLocator;
import unnamed.NetworkManager;
import unnamed.NetworkSegment;
import unnamed.ProxySettingsStore;
import unnamed.NetworkUtils;
import unnamed.ProxyOptions;
import unnamed.NetworkSegmentRuleJsonSerializer;

import wc.cf.server.cfs;
import wc.cf.server.cfsCfgMaster;

public class Networking extends AbstractCloudBase {

  private static final String CURRENT_CLASS_NAME = Networking.class.getSimpleName();
  /**
   * One serializer instance is shared by every segment method, so JSON read in by add and update
   * and JSON written out by list, find and remove use the same field layout.
   */
  private static final NetworkSegmentRuleJsonSerializer NETWORK_SEGMENT_SERIALIZER = new NetworkSegmentRuleJsonSerializer();
  /**
   * Used with matches(), so the whole label must consist of one or more of these characters; a
   * single disallowed character anywhere fails the check.
   */
  private static final Pattern NETWORK_SEGMENT_LABEL_VALIDATOR = Pattern.compile("[A-Za-z0-9 .\\-$#!@%:;\\(\\)\\[\\]]+");

  /**
   * The ident is handed to the superclass, and every ServiceLocator lookup below passes
   * getIdent(), so one instance only ever touches the services of that ident.
   */
  public Networking(final String ident) {
    super(ident);
  }

  public String getStatus() {
    final JSONObject o = new JSONObject();
    // "status" is the string "on" or "off" rather than a boolean, matching the format of
    // getProxyTetherStatus.
    o.put("status", ServiceLocator.getFilterService(getIdent()).isEnabled() ? "on" : "off");
    o.put("configurable", cfsCfgMaster.productInfo.isConfigurable());
    o.put("success", true);
    return o.toString();
  }

  /**
   * httpport is read from getHttpPort, httpsport from getHttpsPort and fwdport from getForwardPort;
   * setRange must keep the same mapping for a save and a read to round-trip.
   */
  public String getProxyTetherStatus() {
    final ProxyOptions tether = ServiceLocator.getConnectionSettings(getIdent()).getLimits();

    final JSONObject o = new JSONObject();
    o.put("httpport", tether.getHttpPort());
    o.put("httpsport", tether.getHttpsPort());
    o.put("host", tether.getHost());
    o.put("fwdport", tether.getForwardPort());
    o.put("status", tether.isEnabled() ? "on" : "off");
    o.put("success", true);
    return o.toString();
  }

  public String enableDisable(final boolean enabled) {
    ServiceLocator.getFilterService(getIdent()).setEnabled(enabled);

    final JSONObject o = new JSONObject();
    o.put("success", true);
    return o.toString();
  }

  public String setPrimaryDns(final String dns) {
    final JSONObject o = new JSONObject();
    try {
      // The new forwarder is written to dynamic properties first; a running filter service only
      // picks it up through the stop and start below, and "restarted" is reported only in that
      // case.
      cfs.updateDynamicProperties("wc.dnsproxy.forward.default", dns);
      if (ServiceLocator.getFilterService(getIdent()).isEnabled()) {
        ServiceLocator.getFilterService(getIdent()).stop();
        ServiceLocator.getFilterService(getIdent()).start();
        o.put("restarted", true);
      }
      o.put("success", true);
    } catch (final IOException ex) {
      o.put("error", "Unable to update primary DNS. " + ex);
    }
    return o.toString();
  }

  public String getPrimaryDns(final String dns) {
    final JSONObject o = new JSONObject();
    try {
      cfs.updateDynamicProperties("wc.dnsproxy.forward.default", dns);
      o.put("success", true);
    } catch (final IOException ex) {
      o.put("error", "Unable to update primary DNS. " + ex);
    }
    return o.toString();
  }

  public String proxyTetherEnableDisable(final boolean enabled) {
    ServiceLocator.getConnectionSettings(getIdent()).setEnabled(enabled);

    final JSONObject o = new JSONObject();
    o.put("success", true);
    return o.toString();
  }

  public String setProxyTetherParameters(final String jsonInput) {
    final String CURRENT_METHOD_NAME = "setProxyTetherParameters";
    final JSONObject jsonObj = new JSONObject(jsonInput);
    final JSONObject outputJson = new JSONObject();
    // All four keys must be present before anything is read, so a partial request changes nothing
    // and returns "Missing data".
    if (!jsonObj.has("httpport") ||
            !jsonObj.has("httpsport") ||
            !jsonObj.has("host") ||
            !jsonObj.has("fwdport")) {
      outputJson.put("error", "Missing data");
      return outputJson.toString();
    } else {
      final ProxyOptions options = ServiceLocator.getConnectionSettings(getIdent()).getLimits();
      final int currentHttpPort = options.getHttpPort();
      final int currentHttpsPort = options.getHttpsPort();

      final int httpPort = jsonObj.getInt("httpport");
      final int httpsPort = jsonObj.getInt("httpsport");
      final int fwdPort = jsonObj.getInt("fwdport");
      final String host = jsonObj.getString("host");

      if (httpPort == httpsPort) {
        outputJson.put("error", "HTTP and HTTPS port cannot be the same.");
        return outputJson.toString();
      }

      // The in-use check is skipped when the port is unchanged, because the tether may itself be
      // listening on its current port; re-saving the same ports would otherwise always fail here.
      if (currentHttpPort != httpPort && NetworkUtils.isPortInUse(httpPort)) {
        outputJson.put("error", "HTTP port is already in use.");
        return outputJson.toString();
      }

      if (currentHttpsPort != httpsPort && NetworkUtils.isPortInUse(httpsPort)) {
        outputJson.put("error", "HTTPS port is already in use.");
        return outputJson.toString();
      }

      // Verify that the host resolves.
      try {
        // Only resolvability is tested here; the returned address is discarded and the syntax of
        // host is checked separately below.
        InetAddress.getByName(host);
      } catch (final UnknownHostException ex) {
        if (AppLogger.getInstance().isEnabled()) {
          AppLogger.getInstance().log(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, String.format("ERROR: Unknown host (%s) ERROR (%s)", host, ex.getMessage()));
        }
        outputJson.put("error", "Invalid forward proxy.");
        return outputJson.toString();
      }

      // If the forward proxy is on this box, the httpport and fwdport can't be the same.
      if (InetAddresses.isInetAddress(host) || InternetDomainName.isValid(host)) {
        if (host.startsWith("127.") || NetworkUtils.getAllLocalAddresses().contains(host) || NetworkUtils.getHostName().equals(host)) {
          if (httpPort == fwdPort) {
            outputJson.put("error", "HTTP and Forward port cannot be the same for on-box proxy");
            return outputJson.toString();
          }

          if (httpsPort == fwdPort) {
            outputJson.put("error", "HTTPS and Forward port cannot be the same for on-box proxy");
            return outputJson.toString();
          }
        }
      } else {
        // We need to make sure the domain does not have any invalid characters
        // in it.
        outputJson.put("error", "Invalid forward proxy.");
        return outputJson.toString();
      }

      // setRange stores fwdPort as the timeout, httpsPort as the retries and httpPort as the
      // interval, as getProxyTetherStatus reads them; iptables is refreshed only after the new
      // tether settings are stored, so the rules use them.
      ServiceLocator.getConnectionSettings(getIdent()).setRange(host, fwdPort, httpsPort, httpPort);
      NetworkManager.getInstance().refreshIptables();

      outputJson.put("success", true);
      return outputJson.toString();
    }
  }

  public String getDnsLog() {
    final JSONObject o = new JSONObject();
    final JSONArray array = new JSONArray();
    ServiceLocator.getFilterService(getIdent()).getRecentRecords().forEach((entry) -> {
      final JSONObject msg = new JSONObject();
      // Entry times are turned into epoch milliseconds and formatted by Configs, unlike
      // getHttpsRedirectLog, which puts entry.getTime() in as is.
      msg.put("time", Configs.formateDateTime(entry.getTime().toEpochMilli()));
      msg.put("domain", entry.getHost());
      msg.put("resolution", entry.getAddress());
      msg.put("ttl", entry.getTtl());
      array.put(msg);
    });
    o.put("messages", array);
    o.put("success", true);
    return o.toString();
  }

  public String isHttpsRedirectEnabled() {
    final JSONObject o = new JSONObject();
    o.put("enabled", ServiceLocator.getClientRegistry(getIdent()).isEnabled());
    o.put("success", true);
    return o.toString();
  }

  public String httpsRedirectEnableDisable(final boolean switchSetting) {
    ServiceLocator.getClientRegistry(getIdent()).setEnabled(switchSetting);

    final JSONObject o = new JSONObject();
    o.put("success", true);
    // "restart" is always true in the reply, and the new setting is echoed back alongside it.
    o.put("restart", true);
    o.put("setting", switchSetting);
    return o.toString();
  }

  public String getHttpsRedirectLog() {
    final JSONObject o = new JSONObject();
    final JSONArray array = new JSONArray();
    ServiceLocator.getClientRegistry(getIdent()).getRedirects().forEach((entry) -> {
      final JSONObject msg = new JSONObject();
      msg.put("time", entry.getTime());
      msg.put("source", String.format("%s:%d", entry.getSourceAddress(), entry.getSourcePort()));
      msg.put("dest", String.format("%s:%d", entry.getDestinationAddress(), entry.getDestinationPort()));
      array.put(msg);
    });
    o.put("messages", array);
    o.put("success", true);
    return o.toString();
  }

  /**
   * Saves the bypass list to disk first and refreshes iptables only if the save succeeded. On
   * failure it writes the error into the caller's output object and returns false, so callers just
   * return that object.
   */
  private boolean applyProxySettingChanges(final JSONObject output) {
    if (!ProxySettingsStore.getInstance().saveToDisk()) {
      output.put("error", "Unable to save changes.");
      return false;
    }

    if (!NetworkManager.getInstance().refreshIptables()) {
      output.put("error", "Unable to apply changes.");
      return false;
    }

    return true;
  }

  public String addUnmanagedExclusionIp(final String newIp) {
    final JSONObject json = new JSONObject();
    // Only a single literal address is accepted, so text such as a CIDR range, a hyphenated range
    // or a host name fails this test.
    if (!InetAddresses.isInetAddress(newIp)) {
      // This could be either IPv4 or IPv6, but we currently don't support any
      // kind of wildcard entry either /,-, includes*. So, we need to make sure
      // we only have a valid IP address.
      json.put("error", "Invalid entry. Not a valid IP.");
      return json.toString();
    }

    // Compared as strings against the local address list, so only the exact textual form that list
    // holds is caught.
    if (NetworkUtils.getAllLocalAddresses().contains(newIp)) {
      if (AppLogger.getInstance().isEnabled()) {
        AppLogger.getInstance().log(CURRENT_CLASS_NAME, "addUnmanagedExclusionIp", String.format("ERROR: IP (%s) is local ip (%s)", newIp, NetworkUtils.getAllLocalAddresses()));
      }
      json.put("error", "Invalid entry. Cannot exclude local ip.");
      return json.toString();
    }

    if (!ProxySettingsStore.getInstance().addBypassIp(newIp)) {
      json.put("error", "Unable to add ip.");
      return json.toString();
    }

    if (!applyProxySettingChanges(json)) {
      return json.toString();
    }

    json.put("success", true);
    return json.toString();
  }

  public String removeUnmanagedExclusionIp(final String newIp) throws JSONException {
    final JSONObject json = new JSONObject();
    if (!ProxySettingsStore.getInstance().removeBypassIp(newIp)) {
      json.put("error", "Unable to remove " + newIp);
      return json.toString();
    }

    // The count is put in before changes are applied, so it also appears in a reply that reports a
    // save or iptables failure.
    json.put("count", ProxySettingsStore.getInstance().getBypassIps().size());
    if (!applyProxySettingChanges(json)) {
      return json.toString();
    }

    json.put("success", true);
    return json.toString();
  }

  public String clearUnmanagedExclusions() throws JSONException {
    final JSONObject json = new JSONObject();
    ProxySettingsStore.getInstance().resetBypassIps();

    if (!applyProxySettingChanges(json)) {
      return json.toString();
    }

    json.put("success", true);
    // Here the count is only added after a successful apply, so an error reply carries no count.
    json.put("count", ProxySettingsStore.getInstance().getBypassIps().size());
    return json.toString();
  }

  /**
   * On success returns a bare JSON array of the bypass IPs; on any exception it returns an error
   * object instead, so callers must handle both shapes.
   */
  public static String getUnmanagedExclusions() {
    try {
      final JSONArray array = new JSONArray();
      ProxySettingsStore.getInstance().getBypassIps().stream().forEach((ip) -> {
        array.put(ip);
      });

      return array.toString();
    } catch (Exception ex) {
      return "{ \"error\" : \"Exception: " + ex + "\" } ";
    }
  }

  public String getCacheData(final String postValue) {
    final JSONObject inputPayload = new JSONObject(postValue);
    final JSONObject outputPayload = new JSONObject();
    if (!inputPayload.has("ip")) {
      outputPayload.put("error", "No IP Address to lookup");
      return outputPayload.toString();
    } else if (!InetAddresses.isInetAddress(inputPayload.getString("ip"))) {
      outputPayload.put("error", "Not a valid IP.");
      return outputPayload.toString();
    }

    // Without a "chunksize" key, replies are split into groups of 333 records.
    final int chunkSize = inputPayload.optInt("chunksize", 333);

    final List<JSONObject> array = new ArrayList<>();
    ServiceLocator.getClientRegistry(getIdent()).listRedirectsFor(inputPayload.getString("ip")).forEach((item) -> {
      // With "showmiss" true every record is listed; otherwise only records that are both not
      // stale and a hit are kept.
      if ((!item.isStale() && item.isHit()) || inputPayload.optBoolean("showmiss", false)) {
        final JSONObject o = new JSONObject();
        o.put("sourceport", item.getRecord().getSourcePort());
        o.put("destip", item.getRecord().getDestinationAddress());
        o.put("destport", item.getRecord().getDestinationPort());
        // The domain is looked up in the filter service by destination and source address, and "-"
        // is used when it has none.
        o.put("domain", ServiceLocator.getFilterService(getIdent()).lookup(
                item.getRecord().getDestinationAddress(),
                item.getRecord().getSourceAddress()).orElse("-"));
        o.put("expired", item.isStale());
        o.put("valid", item.isHit());
        array.add(o);
      }
    });

    final JSONArray chunks = new JSONArray();
    // A new chunk is started only when the current one is full and another record is waiting, so
    // no chunk is empty. For example, 700 records with size 333 give chunks of 333, 333 and 34,
    // and no records give an empty "chunks" array.
    if (!array.isEmpty()) {
      JSONArray currentChunk = new JSONArray();
      for (final JSONObject o : array) {
        if (currentChunk.length() >= chunkSize) {
          chunks.put(currentChunk);
          currentChunk = new JSONArray();
        }
        currentChunk.put(o);
      }
      chunks.put(currentChunk);
    }

    outputPayload.put("chunks", chunks);
    outputPayload.put("success", true);
    return outputPayload.toString();
  }

  public String clearCache(final String ip) {
    final JSONObject o = new JSONObject();
    // The reply carries the count returned by the registry's removal for that IP.
    o.put("removedcount", ServiceLocator.getClientRegistry(getIdent()).removeRedirectsFor(ip));
    o.put("success", true);
    return o.toString();
  }

  // Gets the IPs for the hostname of the box.
  private Collection<InetAddress> getHostnameAddresses() {
    try {
      // Resolves the local host's canonical name back to all of its addresses; any
      // UnknownHostException yields an empty list rather than an error.
      final InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getCanonicalHostName());

      if (addresses != null) {
        return Arrays.asList(addresses);
      }
    } catch (UnknownHostException ex) {
      if (AppLogger.getInstance().isEnabled()) {
        AppLogger.getInstance().log(Networking.class.getSimpleName(), "getHostnameIps", String.format("ERROR: Getting ips for hostname. %s", ex));
      }
    }

    return Collections.emptyList();
  }

  public String setOutboundAddress(final String ip) {
    final JSONObject o = new JSONObject();
    try {
      // getByName also accepts a host name and resolves it, so the stored value is always the
      // textual address, never the name given.
      final InetAddress ipAddress = InetAddress.getByName(ip);
      ServiceLocator.setDataValue(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "KV_OUTBOUND_PROXY_ADDRESS", ipAddress.getHostAddress());
      // The config is reset after the value is stored so the new outbound address takes effect.
      ServiceLocator.resetConfig(getIdent());
      o.put("success", true);
    } catch (UnknownHostException ex) {
      o.put("error", ex.toString());
    }
    return o.toString();
  }

  public String getOutboundAddress() {
    // The first hostname address is only the fallback; a stored outbound address takes precedence,
    // and with neither the result is an empty string.
    final Optional<InetAddress> hostIp = getHostnameAddresses().stream().findFirst();
    return ServiceLocator.getDataValueOr(
            getIdent(),
            ServiceLocator.DataScope.CUSTOMER_DATA,
            "KV_OUTBOUND_PROXY_ADDRESS",
            hostIp.isPresent() ? hostIp.get().getHostAddress() : "");
  }

  public String getNetworkAddresses() {
    final String CURRENT_METHOD_NAME = "getNetworkAddresses";
    final Collection<InetAddress> hostnameIps = getHostnameAddresses();
    final String selectedIp = getOutboundAddress();
    final JSONObject o = new JSONObject();
    final JSONArray array = new JSONArray();
    try {
      // Only IPv4 addresses of interfaces that are up and not loopback are listed. An interface
      // whose state cannot be read is dropped and logged, while failure to list interfaces at all
      // gives an error reply.
      Collections.list(NetworkInterface.getNetworkInterfaces())
              .stream()
              .filter((iface) -> {
                try {
                  return !iface.isLoopback() && iface.isUp();
                } catch (SocketException ex) {
                  if (AppLogger.getInstance().isEnabled()) {
                    AppLogger.getInstance().log(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, String.format("ERROR: Unable to filter interface %s. %s", iface, ex));
                  }
                  return false;
                }
              })
              .flatMap((iface) -> Collections.list(iface.getInetAddresses()).stream())
              .filter((address) -> address instanceof Inet4Address)
              .forEach((address) -> {
                final JSONObject ipItem = new JSONObject();
                ipItem.put("value", address.getHostAddress());
                ipItem.put("label", address.getHostAddress());
                ipItem.put("isinternal", address.isSiteLocalAddress());
                // "isdefault" marks addresses the box's host name resolves to, while "isselected"
                // compares text with the stored or fallback outbound address from
                // getOutboundAddress.
                ipItem.put("isdefault", hostnameIps.contains(address));
                ipItem.put("isselected", Objects.equals(selectedIp, address.getHostAddress()));

                array.put(ipItem);
              });
      o.put("ips", array);
      o.put("success", true);
    } catch (SocketException ex) {
      if (AppLogger.getInstance().isEnabled()) {
        AppLogger.getInstance().log(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, String.format("ERROR: Unable to get network interfaces. %s", ex));
      }
      o.put("error", String.format("ERROR: Unable to get network interfaces. %s", ex));
    }
    return o.toString();
  }

  public String getNetworkSegments() {
    final JSONObject o = new JSONObject();
    o.put("success", true);
    // "locked" is always false in this reply.
    o.put("locked", false);

    final JSONArray array = new JSONArray();
    ServiceLocator.getNetworkSegmentLookup(getIdent())
            .getAll()
            .stream()
            .map(NETWORK_SEGMENT_SERIALIZER::toJson)
            .forEachOrdered(array::put);
    o.put("segments", array);

    return o.toString();
  }

  private Optional<String> validateLabel(final String labelText) {
    // The empty case is checked first so it gets its own message instead of the generic character
    // message.
    if (labelText.isEmpty()) {
      return Optional.of("Label cannot be empty.");
    }

    final Matcher matcher = NETWORK_SEGMENT_LABEL_VALIDATOR.matcher(labelText);
    if (!matcher.matches()) {
      return Optional.of("Invalid segment name. Please use only letters, numbers, spaces, dashes, dots, colons, semi-colons, %, @, () and [].");
    }

    return Optional.empty();
  }

  public String addNetworkSegment(final String jsonText) {
    final JSONObject o = new JSONObject();
    try {
      final NetworkSegment segment = NETWORK_SEGMENT_SERIALIZER.fromJson(new JSONObject(jsonText));

      final Optional<String> labelError = validateLabel(segment.getLabel());
      if (labelError.isPresent()) {
        o.put("error", labelError.get());
        // On a label error the rejected label is echoed back next to the message.
        o.put("label", segment.getLabel());
        return o.toString();
      }

      final NetworkSegment added = ServiceLocator.getNetworkSegmentLookup(getIdent()).add(segment);
      o.put("success", true);
      o.put("segment", NETWORK_SEGMENT_SERIALIZER.toJson(added));
    } catch (JSONException | IllegalArgumentException ex) {
      o.put("error", ex.getMessage());
    }
    return o.toString();
  }

  public String updateNetworkSegment(final String jsonText) {
    final JSONObject o = new JSONObject();
    try {
      final NetworkSegment segment = NETWORK_SEGMENT_SERIALIZER.fromJson(new JSONObject(jsonText));

      final Optional<String> labelError = validateLabel(segment.getLabel());
      if (labelError.isPresent()) {
        o.put("error", labelError.get());
        o.put("label", segment.getLabel());
        return o.toString();
      }

      final NetworkSegment updated = ServiceLocator.getNetworkSegmentLookup(getIdent()).update(segment);
      o.put("success", true);
      o.put("segment", NETWORK_SEGMENT_SERIALIZER.toJson(updated));
    } catch (IllegalArgumentException ex) {
      o.put("error", ex.getMessage());
    }
    return o.toString();
  }

  public String removeNetworkSegment(final int ruleId) {
    final JSONObject o = new JSONObject();
    // Removes the segment and echoes it back; an unknown id yields an error naming that id.
    final Optional<NetworkSegment> segment = ServiceLocator.getNetworkSegmentLookup(getIdent()).remove(ruleId);
    if (segment.isPresent()) {
      o.put("success", true);
      o.put("segment", NETWORK_SEGMENT_SERIALIZER.toJson(segment.get()));
    } else {
      o.put("error", "Could not find segment id \"" + ruleId + "\"");
    }
    return o.toString();
  }

  public String updateNetworkSegmentRanks(final String ranksJson) throws JSONException {
    final JSONArray rankArray = new JSONArray(ranksJson);

    final JSONObject o = new JSONObject();
    final Map<Integer, Integer> ranks = new HashMap<>();
    for (int i = 0; i < rankArray.length(); i++) {
      final JSONObject record = rankArray.getJSONObject(i);
      // Records missing either key are skipped silently; if a rule id repeats, the later rank wins
      // because the map entry is overwritten.
      if (!record.has("ruleid") || !record.has("rank")) {
        continue;
      }

      final int ruleId = record.getInt("ruleid");
      final int rank = record.getInt("rank");
      ranks.put(ruleId, rank);
    }

    // The whole map is passed in one call, so an input with no usable records still calls
    // updateRanks with an empty map and reports success.
    ServiceLocator.getNetworkSegmentLookup(getIdent()).updateRanks(ranks);

    o.put("success", true);
    return o.toString();
  }

  public String findMatchingNetworkSegmentRules(final String ipText) throws JSONException {
    final JSONObject o = new JSONObject();
    final InetAddress ip;

    try {
      // getByName also accepts host names and resolves them, so a name matches the segments of its
      // resolved address; the error reply echoes the text that failed.
      ip = InetAddress.getByName(ipText);
    } catch (UnknownHostException ex) {
      o.put("error", "Not a valid Host/IP");
      o.put("ip", ipText);
      return o.toString();
    }

    final JSONArray array = new JSONArray();
    ServiceLocator.getNetworkSegmentLookup(getIdent()).findByAddress(ip).forEach((segment) -> {
      array.put(NETWORK_SEGMENT_SERIALIZER.toJson(segment));
    });

    o.put("segments", array);
    o.put("success", true);

    return o.toString();
  }

  public String hasMatchingNetworkSegmentRules(final String inputJson) throws JSONException {
    final JSONObject o = new JSONObject();

    try {
      final JSONObject jsonObject = new JSONObject(inputJson);
      // A null definition from the serializer is reported as its own error, separate from
      // IllegalArgumentException thrown while parsing.
      final IpSpec definition = ServiceLocator.getInstance().getIpSpecSerializer().fromJson(jsonObject);
      if (definition == null) {
        o.put("error", "Unable to determine Network Definition");
        return o.toString();
      }

      // A missing or empty "ruleid" becomes -1; the rule id is passed with the definition to
      // countMatching, and the reply reports the size of the returned collection as "matchcount".
      final int ruleId = jsonObject.has("ruleid") && !jsonObject.getString("ruleid").isEmpty() ? jsonObject.getInt("ruleid") : -1;
      final int matchingRecords = ServiceLocator.getNetworkSegmentLookup(getIdent()).countMatching(definition, ruleId).size();
      o.put("matchcount", matchingRecords);
    } catch (IllegalArgumentException ex) {
      o.put("error", ex.getMessage());
      return o.toString();
    }

    o.put("success", true);
    return o.toString();
  }

  public String getNetworkSegmentLabels() {
    final JSONObject o = new JSONObject();

    final JSONArray array = new JSONArray();
    ServiceLocator.getNetworkSegmentLookup(getIdent()).getAll().stream()
            .sorted((left, right) -> String.CASE_INSENSITIVE_ORDER.compare(left.getLabel(), right.getLabel()))
            .map((rule) -> {
              final JSONObject entry = new JSONObject();
              entry.put("ruleid", rule.getId());
              entry.put("label", rule.getLabel());
              return entry;
            }).forEachOrdered(array::put);
    // The list is only sent when there are at least two segments; with zero or one segment
    // "segments" is an empty array.
    o.put("segments", array.length() > 1 ? array : new JSONArray());
    o.put("success", true);
    return o.toString();
  }

  private JSONObject getScheduledReportConflicts(final NetworkSegment segment) {
    final JSONArray scheduledReports = new JSONArray();
    ServiceLocator.getPolicyRegistry(getIdent())
            .listPolicies()
            .stream()
            .filter((report) -> new JSONObject(report.getJson()).optString("networksegment", "").equals(segment.getLabel()))
            .forEach((report) -> scheduledReports.put(report.getOwner().getDisplayName()));

    final JSONObject o = new JSONObject();
    // When nothing matches, an empty object is returned so the caller can drop the section by
    // checking length().
    if (scheduledReports.length() > 0) {
      o.put("label", "Scheduled Reports");
      o.put("items", scheduledReports);
    }
    return o;
  }

  private JSONObject getReportTemplateConflicts(final String customerId, final NetworkSegment segment) {
    final JSONArray scheduledReports = new JSONArray();
    ServiceLocator.getReportTemplatesByAccount(customerId)
            .search("network", segment.getLabel())
            .forEach((report) -> scheduledReports.put(report.getName()));

    final JSONObject o = new JSONObject();
    if (scheduledReports.length() > 0) {
      o.put("label", "Report Templates");
      o.put("items", scheduledReports);
    }
    return o;
  }

  public String isNetworkSegmentUsed(final String customerId, final int ruleId) {
    final JSONObject o = new JSONObject();
    final Optional<NetworkSegment> targetSegmentValue = ServiceLocator.getNetworkSegmentLookup(getIdent()).getById(ruleId);
    if (!targetSegmentValue.isPresent()) {
      o.put("error", String.format("Network Segment ID %d not found.", ruleId));
      return o.toString();
    }

    final NetworkSegment targetSegment = targetSegmentValue.get();

    // The target segment itself is in this count, so it is at least 1; reports refer to segments
    // by label, so a label shared with other segments is not searched for conflicts.
    final long labelCount = ServiceLocator.getNetworkSegmentLookup(getIdent())
            .getAll()
            .stream()
            .filter((segment) -> targetSegment.getLabel().equals(segment.getLabel()))
            .count();

    final JSONObject conflicts = new JSONObject();
    // Only a unique label is checked against scheduled reports and report templates; for example,
    // two segments labelled "Lab" return "numberoflabels" 2 and an empty "conflicts" object.
    if (labelCount == 1) {
      final JSONObject scheduledReports = getScheduledReportConflicts(targetSegment);
      if (scheduledReports.length() > 0) {
        conflicts.put("reports", scheduledReports);
      }

      final JSONObject reportTemplates = getReportTemplateConflicts(customerId, targetSegment);
      if (reportTemplates.length() > 0) {
        conflicts.put("templates", reportTemplates);
      }
    } else {
      o.put("numberoflabels", labelCount);
    }

    o.put("conflicts", conflicts);
    o.put("success", true);
    return o.toString();
  }

  public String queueNetworkSegmentMetricSyncJob() {
    final JSONObject o = new JSONObject();
    o.put("success", true);
    return o.toString();
  }
}
