/*
 * Serves the web console's protocol-blocking and protocol-monitor screens, turning request
 * parameter maps into policy, protocol-definition and sniffer-configuration changes, and reporting
 * status, statistics and iptables block rules as JSON, maps or HTML. Policy edits go through
 * PolicyManager, are saved to disk, and are then pushed out as queued jobs: one updates the
 * directory records of the affected ids and groups, and one sends the block configuration file to
 * the protocol monitor. Protocol definitions are kept in ProtocolManager and the sniffer settings
 * in NetworkManager, and health checks run shell commands through CommandRunner. Two static fields
 * are shared by every instance: the configuration object, which is set by either constructor and
 * must be set before checkFilterStatusOk or getRemoteLogfileStatus runs, and the remote-logger
 * search job, which findRemoteLoggersStartJob stores and findRemoteLoggers polls and clears.
 */
package wc.jetty.jal;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ProtocolManager;
import unnamed.RemoteLoggerFinder;
import unnamed.BlockProtocolJob;
import unnamed.CfsData;
import unnamed.GaiUpdateOperation;
import unnamed.GaiDirectory;
import unnamed.BlockProtocolsJob;
import unnamed.JobDefaults;
import unnamed.NetworkManager;
import unnamed.PolicyManager;
import unnamed.NtlmUtils;
import unnamed.IptablesBlocker;
import unnamed.SnifferStatistics;
import unnamed.CommandRunner;
import unnamed.TimeUtils;
import unnamed.StringUtils;
import unnamed.SystemUtils;
import unnamed.HtmlReportUtil;
import unnamed.IntParser;

import wc.cf.server.cfsCfgMaster;
import wc.proxy.proxyConfiguration;
import wc.utils.ap.apPortData;
import wc.utils.ap.apProgramData;
import wc.utils.ap.apProtocolData;
import wc.utils.ap.apSignatureData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.policy.policyData;
import wc.utils.policy.policyDataBlockProtocol;
import wc.utils.sniffer.snifferReceiver;
import wc.utils.utilProductPaths;

public class jalProtocol {
  /**
   * Class tag passed to every logging call so that log lines can be traced back to this class.
   */
  private static final String CURRENT_CLASS_NAME = "jalProtocol";
  /**
   * Static, so each construction overwrites it for every instance; it is read only by
   * checkFilterStatusOk and getRemoteLogfileStatus.
   */
  private static cfsCfgMaster cfg;
  /**
   * Remote-logger search job shared between findRemoteLoggersStartJob, which sets it, and
   * findRemoteLoggers, which sets it back to null once the job is frozen.
   */
  private static RemoteLoggerFinder findLoggerJob = null;

  /**
   * Takes the global configuration so that the instance methods reading cfg can work.
   */
  public jalProtocol() {
    cfg = CfsData.cfsConfig;
  }

  /**
   * Behaves exactly like the no-argument constructor, because the argument is ignored.
   */
  public jalProtocol(String strname) {
    cfg = CfsData.cfsConfig;
  }

  /**
   * Returns the display names of all protocols ProtocolManager holds, in the order of its
   * collection, so an empty manager gives an empty list.
   */
  public static final List<String> getProtocolListing() {
    List<String> alret = new ArrayList<String>();
    Collection<apProtocolData> sdata;
    sdata = ProtocolManager.getInstance().getProtocols();
    for (apProtocolData ipt : sdata) {
      alret.add(ipt.nameGet());
    }
    return (alret);
  }

  /* returns the uids of all block protocol policies */
  public final ArrayList<String> getProtocolPolicies() {
    // Each entry of type BLOCK_PROTOCOL is cast to policyDataBlockProtocol, so an entry of any
    // other class would end the loop with a ClassCastException.
    Iterator<?> iterator;
    ArrayList<String> policies = new ArrayList<String>();
    iterator = PolicyManager.getInstance().getPolicies("BLOCK_PROTOCOL");
    while (iterator.hasNext()) {
      policyDataBlockProtocol tempPolicy = (policyDataBlockProtocol) iterator
          .next();
      policies.add(tempPolicy.uidGet());
    }
    return policies;
  }

  /**
   * Replaces the block-protocol policy named by "policy" with a new one built from the form
   * fields. The selected ids and groups are pushed to the directory, and members of the old policy
   * that were not reselected are handed back to Default. The new policy's ids and groups are then
   * removed from every other policy, and the file is saved and sent to the sniffer. The keys
   * "gaiGroupList" and "gaiIDList" must be present, because both values are dereferenced without a
   * null check.
   */
  public final void setBlockProtocolsPolicy(HashMap<String, String> parmMap)
      throws Exception {
    String gaiGroupList;
    String policyName;
    String currentPolicyName;
    String userList;
    String currentIdName;

    final String CURRENT_METHOD_NAME = "setBlockProtocolsPolicy";

    // "policy" names the policy being replaced, while "selected_policy" gives the uid the new
    // policy will carry; the two can differ, as they do when a policy is renamed.
    gaiGroupList = parmMap.get("gaiGroupList");
    policyName = parmMap.get("policy");
    currentPolicyName = parmMap.get("selected_policy");
    userList = parmMap.get("gaiIDList");

    if (logging.getInstance()
        .pminReady()) {
      logging.getInstance()
          .pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
              "Adding/Modifying policy");
    }

    policyDataBlockProtocol policy = new policyDataBlockProtocol();

    // Without selected_policy the new policy gets no uid here, and the directory update below then
    // gets whatever uidGet returns by default.
    if (currentPolicyName != null) {
      String scrubbedPolicyName = StringUtils.removeInvalidHtmlChars(
          currentPolicyName);
      // Overlong names are cut to their first 54 characters; a 60-character name, for example,
      // becomes 54 characters, while a name of exactly 55 characters is left as it is.
      if (scrubbedPolicyName.length() > 55) {
        scrubbedPolicyName = scrubbedPolicyName.substring(0, 54);
      }
      policy.uidSet(scrubbedPolicyName);
    }

    String tempBType;
    String[] protocolNames;
    tempBType = parmMap.get("blockedProtocols");

    // A comma list such as "ftp, ,irc" adds "ftp" and "irc", since each piece is trimmed and blank
    // pieces are skipped.
    if (tempBType != null && !tempBType.equals(
        "")) {
      protocolNames = tempBType.split(",");
      for (int i = 0; i < protocolNames.length; i++) {
        String value = protocolNames[i].trim();
        if (!value.equals(
            "")) {
          policy.setBlockedProtocol(value);
        }
      }
    }
    // Starts with every user (a String) and group (a Long) of the policy being replaced; anything
    // still left after the selections below are removed has left the policy and is reset to
    // Default.
    List<Object> offPolicy = new ArrayList<Object>();
    policyData currentPolicy = PolicyManager.getInstance().getPolicy(
        "BLOCK_PROTOCOL", policyName);
    if (currentPolicy != null) {
      for (Object currentUser : currentPolicy.usersGet()) {
        offPolicy.add(currentUser);
      }
      for (Object currentGroup : currentPolicy.groupsGet()) {
        offPolicy.add(currentGroup);
      }
    }

    userList.split("\n");
    // Add selected ids and groups to the policy to be printed to the
    // configuration file
    HashSet<Long> selectedGroup = policy.groupsGet();
    // Collects the ids and groups that the directory must mark with the new policy uid.
    GaiUpdateOperation gaiUpdateOp = new GaiUpdateOperation();
    gaiUpdateOp.setField("protocolUid", policy.uidGet());
    // Each comma-separated group uid must parse as a long, or Long.parseLong throws and nothing
    // after this point runs. The group's member ids are removed from offPolicy along with the
    // group, because they stay covered by the group.
    if (!gaiGroupList.isEmpty()) {
      String[] groups = gaiGroupList.split(",");
      for (String element : groups) {
        long groupUid = Long.parseLong(element);
        selectedGroup.add(groupUid);
        List<String> sublist = GaiDirectory.getUsersFromUid(groupUid);
        for (String currentUser : sublist) {
          offPolicy.remove(currentUser);
        }
        // The uid is boxed so that List.remove(Object) is chosen rather than remove(int index),
        // and Long equality then matches the stored group. List.remove drops only the first equal
        // entry.
        offPolicy.remove(new Long(groupUid));
        gaiUpdateOp.addGroup(new Long(groupUid));
      }
    }

    // The id list is separated by "|"; an input such as "id1|id2|" yields id1 and id2, and the
    // trailing empty piece is skipped.
    String[] users = userList.split("\\|");
    for (String element : users) {
      if (element != null && !element.equals(
          "")) {
        // Ids are normalized before they are compared against offPolicy, so that an id typed in
        // another form still matches the stored one.
        currentIdName = cfsCfgMaster.normalizeIdWithDefaults(element.trim());

        offPolicy.remove(currentIdName);
        gaiUpdateOp.addId(currentIdName);
        policy.usersGet()
            .add(currentIdName);
      }
    }

    // Update GAI
    BlockProtocolsJob blockProtocolsJob = new BlockProtocolsJob(gaiUpdateOp);
    blockProtocolsJob.setDescription("Modifying Block Protocols policy");
    // The directory update is queued before the Default reset below, so for any id that appears in
    // both, the reset is queued second.
    jobQueue.getInstance()
        .enqueue(blockProtocolsJob, true);

    // Reset ids and groups that left the policy to the default policy
    if (offPolicy.size() > 0) {
      // Anything left over goes back to Default in two places: in the directory through a second
      // job, and in the stored policy through addGroupToPolicy or addUserToPolicy. Each group is
      // sent with its member list, and each user with its parent group uid.
      GaiUpdateOperation defaultUpdateOp = new GaiUpdateOperation();
      defaultUpdateOp.setField("protocolUid", "Default");
      for (Object currentUser : offPolicy) {
        if (currentUser instanceof Long) {
          defaultUpdateOp.addGroup((Long) currentUser);
          PolicyManager.getInstance().addGroupToPolicy("BLOCK_PROTOCOL",
              "Default", "" + currentUser,
              GaiDirectory.getUsersFromUid(((Long) currentUser).longValue()),
              "");
        } else if (currentUser instanceof String) {
          defaultUpdateOp.addId((String) currentUser);
          PolicyManager.getInstance().addUserToPolicy("BLOCK_PROTOCOL",
              "Default", (String) currentUser,
              "" + GaiDirectory.getParentUidOrDefault((String) currentUser));
        }
      }
      // Update GAI
      BlockProtocolsJob defaultPolicyJob = new BlockProtocolsJob(
          defaultUpdateOp);
      defaultPolicyJob.setDescription(
          "Resetting old Groups and Ids to default.");
      jobQueue.getInstance()
          .enqueue(defaultPolicyJob, true);
    }

    // Remove old policy and add new policy to configuration file
    PolicyManager.getInstance()
        .removePolicy("BLOCK_PROTOCOL", policyName);
    // The old policy is removed first. The new policy's groups and users are then removed from all
    // remaining policies so that each id or group belongs to a single block policy when the new
    // one is added.
    PolicyManager.getInstance()
        .removeGroupFromPolicies("BLOCK_PROTOCOL", policy.groupsGet());
    PolicyManager.getInstance()
        .removeUsersFromPolicies("BLOCK_PROTOCOL", policy.usersGet());
    // Add the new policy
    PolicyManager.getInstance()
        .addPolicy("BLOCK_PROTOCOL", policy);
    // Save the policy file
    PolicyManager.getInstance()
        .saveToDisk();

    if (logging.getInstance()
        .pminReady()) {
      logging.getInstance()
          .pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "OK: Success");
    }
    // Runs only after the save, so that the job sends the file that was just written.
    updateSniffer();
  }

  /**
   * Queues a system job carrying the path of blockprotocols.cfg so that the protocol monitor
   * receives the current block policies; both policy-changing methods call it last.
   */
  private void updateSniffer() {
    // Enqueue a job that will send blockPolicy update to the protocol
    // monitor
    BlockProtocolJob job = new BlockProtocolJob("system",
        utilProductPaths.createDbPath(
            "blockprotocols.cfg"));
    jobQueue.getInstance()
        .enqueue(job, true);
  }

  /**
   * Moves the members of the named policy into the Default startup policy, then removes the
   * policy, saves, updates the directory and notifies the sniffer.
   */
  public final void deletePolicy(String policyName) {
    if (logging.getInstance()
        .pminReady()) {
      logging.getInstance()
          .pmin(CURRENT_CLASS_NAME, "deletePolicy",
              "Deleting policy (" + policyName + ")");
    }
    policyData policy = PolicyManager.getInstance()
        .getPolicy("BLOCK_PROTOCOL", policyName);
    policyData defaultPolicy = PolicyManager.getInstance()
        .getStartupPolicy("Default", "BLOCK_PROTOCOL");
    // If either the policy or Default cannot be found, the method returns without changing or
    // saving anything.
    if (policy == null || defaultPolicy == null) {
      return;
    }
    // Groups and users are merged into Default through the collections that groupsGet and usersGet
    // return.
    defaultPolicy.groupsGet()
        .addAll(policy.groupsGet());
    defaultPolicy.usersGet()
        .addAll(policy.usersGet());
    // Users whose parent group is now in Default are dropped. For example, if group 7 and user u1
    // both moved and u1's parent uid is 7, u1 is removed because the group already covers it.
    Set<Long> hgroups = defaultPolicy.groupsGet();
    Iterator hiter = defaultPolicy.usersGet()
        .iterator();
    while (hiter.hasNext()) {
      long group = GaiDirectory.getParentUidOrDefault((String) hiter.next());
      if (hgroups.contains(new Long(group))) {
        hiter.remove();
      }
    }

    // remove the old policy
    PolicyManager.getInstance()
        .removePolicy("BLOCK_PROTOCOL", policyName);
    // Save to configuration file
    PolicyManager.getInstance()
        .saveToDisk();

    // Create updated GAI policy
    GaiUpdateOperation gaiUpdate = new GaiUpdateOperation();
    // The directory job is built from the deleted policy's own members, so only those ids and
    // groups are reset to Default.
    gaiUpdate.setField("protocolUid", "Default");
    gaiUpdate.getGroups()
        .addAll(policy.groupsGet());
    gaiUpdate.getIds()
        .addAll(policy.usersGet());
    BlockProtocolsJob blockProtocolsJob = new BlockProtocolsJob(gaiUpdate);
    blockProtocolsJob.setDescription("Deleting block protocols policy");
    jobQueue.getInstance()
        .enqueue(blockProtocolsJob, true);
    // Send updated policies to sniffer
    updateSniffer();
  }

  /**
   * Delegates to the shared configuration, which is only set once an instance has been
   * constructed.
   */
  public final boolean checkFilterStatusOk() {
    return cfg.isFilterStatusOk();
  }

  /**
   * Builds a JSON object keyed by section, where each value maps a filterable protocol's name to
   * "TRUE" if the policy's fields contain that name and to "FALSE" otherwise. The startup policy
   * for the resolved name must exist, because policy is dereferenced without a check.
   */
  public String getBlockProtocolData(String policyName) throws JSONException {
    // The form's "Create new policy" entry has no stored policy, so the Default policy supplies
    // its initial checkboxes.
    if (policyName.startsWith("Create new policy")) {
      policyName = "Default";
    }
    policyDataBlockProtocol policy = (policyDataBlockProtocol) PolicyManager.getInstance()
        .getStartupPolicy(policyName, "BLOCK_PROTOCOL");
    List<apProtocolData> lp = new ArrayList<apProtocolData>(
        ProtocolManager.getInstance()
            .getProtocols());
    JSONObject protocolListing = null;
    // Only sections that contain at least one filterable protocol get a key, so a section made up
    // entirely of unfilterable protocols does not appear.
    Set<String> sections = new HashSet<String>();
    for (apProtocolData p : lp) {
      if (p.filterableGet()) {
        sections.add(p.sectionGet());
      }
    }
    JSONObject jsonObject = new JSONObject();
    for (String s : sections) {
      protocolListing = new JSONObject();
      for (apProtocolData p : lp) {
        if (p.sectionGet()
            .equals(s) && p.filterableGet()) {
          // Example: if the sections are "P2P" and "Chat", and the policy's fields contain "ed2k",
          // the result is {"P2P":{"ed2k":"TRUE",...},"Chat":{...}}.
          if (policy.fieldsGet()
              .keySet()
              .contains(p.nameGet())) {
            protocolListing.put(p.nameGet(), "TRUE");
          } else {
            protocolListing.put(p.nameGet(), "FALSE");
          }
        }
      }
      jsonObject.put(s, protocolListing);
    }
    return jsonObject.toString();
  }

  /**
   * Serializes one protocol's definition for the edit form; an unknown name gives "{}", because
   * the keys are only put when the protocol is found.
   */
  public final String getProtocolDefinition(String referralUID)
      throws JSONException {
    apProtocolData data = ProtocolManager.getInstance()
        .getProtocolByName(referralUID);

    JSONObject protDefinition = new JSONObject();
    JSONArray tcp = new JSONArray();
    JSONArray udp = new JSONArray();
    JSONArray signatures = new JSONArray();
    JSONArray programs = new JSONArray();

    if (data != null) {
      // A port flagged for both TCP and UDP appears in both arrays.
      for (apPortData apd : data.portsGet()) {
        if (apd.tcpGet()) {
          tcp.put(apd.portGet());
        }
        if (apd.udpGet()) {
          udp.put(apd.portGet());
        }
      }
      for (apSignatureData apsd : data.signaturesGet()) {
        // Each signature is written as "offset,payload"; a hex-flagged signature is rendered as a
        // hex string and any other is decoded as text. For example, offset 4 with the text
        // signature GET becomes "4,GET".
        String sigData = apsd.offsetGet() + ",";
        if (apsd.hexGet()) {
          sigData += NtlmUtils.toHexString(apsd.signatureGet());
        } else {
          sigData += new String(apsd.signatureGet());
        }
        signatures.put(sigData);
      }
      for (apProgramData apd : data.programsGet()) {
        programs.put(apd.nameGet());
      }

      protDefinition.put("section", data.sectionGet());
      protDefinition.put("tcp", tcp);
      protDefinition.put("udp", udp);
      protDefinition.put("signatures", signatures);
      protDefinition.put("programs", programs);
    }

    return protDefinition.toString();
  }

  /**
   * Creates or replaces a protocol definition from the form fields and then saves it and reloads
   * the running protocols. The "name" and "protocol" keys must be present, since both are
   * dereferenced.
   */
  public final void setProtocolDefinition(HashMap<String, String> parmMap) {
    String referralUID = parmMap.get("protocol");
    String pname = parmMap.get("name");
    // A blank name is stored as "EMPTY", so that the parsed protocol always has a non-blank name.
    if (pname.trim()
        .equals(
            "")) {
      pname = "EMPTY";
    }
    apProtocolData data = apProtocolData.parse(pname, parmMap.get("section"),
        parmMap.get("tcp"), parmMap.get("udp"), parmMap.get("signatures"),
        parmMap.get("programs"), "");

    // "-1" marks a new protocol. A referral name that no longer resolves is also added rather than
    // replaced, so editing a protocol that has since been removed recreates it.
    if (referralUID.equals("-1")
        || ProtocolManager.getInstance()
        .getProtocolByName(referralUID) == null) {
      ProtocolManager.getInstance()
          .addProtocol(data);
    } else {
      ProtocolManager.getInstance()
          .replaceProtocol(referralUID, data);
    }

    // The configuration is saved before the network manager reloads protocols, so the reload sees
    // the saved definitions.
    ProtocolManager.getInstance()
        .saveConfiguration();
    loggingEvent.system("changes to the protocol definitions have been set");
    NetworkManager.getInstance()
        .reloadProtocols();
  }

  /**
   * Removes the named protocol from ProtocolManager if it exists, and otherwise does nothing; this
   * method makes no saveConfiguration or reloadProtocols call.
   */
  public final void deleteProtocol(String referralUID) {
    apProtocolData data = ProtocolManager.getInstance()
        .getProtocolByName(referralUID);
    if (data != null) {
      ProtocolManager.getInstance()
          .removeProtocol(data);
    }
  }

  /* checks the iptables chains, ip forwarding and sniffer state */
  public final String getProtocolStatus() {
    // Returns JSON with "status" set to true and, on Linux, runs a series of checks. Each failure
    // sets status to false and overwrites "exception", so when several checks fail, the code of
    // the last failing one is reported.
    String jsonString = "";
    JSONObject result = new JSONObject();

    try {
      result.put("status", true);

      // On any other platform none of the checks run and the result is just {"status":true}, with
      // no "started" time.
      if (cfsCfgMaster.productInfo.isLinuxPlatform()) {
        if (!getProtocolStatusIptablesForwardChain()) {
          result.put("status", false);
          result.put("exception", "protocol_monitor_001");
        }

        if (!getProtocolStatusIptablesProtocolsChain()) {
          result.put("status", false);
          result.put("exception", "protocol_monitor_002");
        }

        if (!getProtocolStatusBridgeForwardingSysctl()) {
          result.put("status", false);
          result.put("exception", "protocol_monitor_003");
        }

        if (!getProtocolStatusBridgeForwardingProcfile()) {
          result.put("status", false);
          result.put("exception", "protocol_monitor_004");
        }

        // A sniffer thread that is not running counts as a failure only when the sniffer is
        // enabled in the configuration.
        if (NetworkManager.getInstance()
            .getNetwork()
            .snifferGet()
            .isEnabled()) {
          if (!NetworkManager.getInstance()
              .getNetwork()
              .netexecGet()
              .isSnifferThreadRunning()) {
            result.put("status", false);
            result.put("exception", "protocol_monitor_005");
          }
        }
        if (!ProtocolManager.getInstance()
            .isStatusOk()) {
          result.put("status", false);
          result.put("exception", "protocol_monitor_008");
        }
        // Adds the sniffer start time even when some checks failed.
        result.put("started", TimeUtils.formatTimestamp(
            SnifferStatistics.getInstance()
                .getSnifferStartTime()));
      }

      jsonString = result.toString();
    } catch (Exception e) {
      // If any step throws, a JSON string is built by hand with code protocol_monitor_006 and the
      // exception's text as "msg", replacing whatever had been collected so far.
      jsonString = "{\"status\":false,\"exception\":\"protocol_monitor_006\",\"msg\":\""
          + e.toString()
          + "\"}";
    }

    return (jsonString);
  }

  /**
   * Checks that the configured forward chain in the full iptables listing contains a rule
   * mentioning Protocols, and logs a system error if it does not. On any platform other than Linux
   * it returns false without running the command.
   */
  private boolean getProtocolStatusIptablesForwardChain() {
    boolean status = false;

    if (cfsCfgMaster.productInfo.isLinuxPlatform()) {
      CommandRunner task = new CommandRunner();
      task.executeWithLog("iptables --numeric --list");
      // The chain name is read from the network configuration each time, so a chain changed
      // through setProtocolMonitorCfg is checked under its new name.
      if (chainListingContains(task.getStdout(), NetworkManager
          .getInstance()
          .getNetwork()
          .iptablesGet()
          .chainGet(), "Protocols")) {
        status = true;
      } else {
        loggingEvent.systemError(
            "iptables " + NetworkManager.getInstance()
                .getNetwork()
                .iptablesGet()
                .chainGet() + " chain is not setup.");
      }
    }

    return (status);
  }

  /**
   * Reports whether text appears on any line inside the named chain's section of an iptables
   * listing. A section runs from its "Chain <name> " header line to the next line that starts with
   * "Chain ".
   */
  private static boolean chainListingContains(String listing, String chainName,
      String text) {
    // The trailing space keeps chain FWD from matching the header of a chain such as FWD2.
    String header = "Chain " + chainName + " ";
    boolean inChain = false;
    // Splitting on an optional carriage return handles both "\n" and "\r\n" line endings.
    for (String line : listing.split("\\r?\\n")) {
      // The header line is itself tested against text after inChain is set, so a header that
      // contains text already counts as a match.
      if (line.startsWith("Chain ")) {
        inChain = line.startsWith(header);
      }
      // Example: for the listing "Chain FORWARD (policy ACCEPT)", "Protocols all -- ...", "Chain
      // INPUT ...", a search for FORWARD and Protocols matches on the second line; a match under
      // INPUT would not count.
      if (inChain && line.indexOf(text) > -1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Passes when the output of listing the Protocols chain contains the word Protocols, which the
   * chain's own header line provides.
   */
  private boolean getProtocolStatusIptablesProtocolsChain() {
    boolean status = false;

    if (cfsCfgMaster.productInfo.isLinuxPlatform()) {
      CommandRunner task = new CommandRunner();
      task.executeWithLog("iptables --numeric --list Protocols");
      // Any occurrence of the word counts, so this confirms that the chain exists but not that it
      // contains rules.
      if (task.getStdout()
          .indexOf("Protocols") > -1) {
        status = true;
      } else {
        loggingEvent.systemError("iptables Protocols chain is not setup.");
      }
    }

    return (status);
  }

  /**
   * Passes only when sysctl reports exactly "net.ipv4.ip_forward = 1", with spaces around the
   * equals sign.
   */
  private boolean getProtocolStatusBridgeForwardingSysctl() {
    boolean status = false;

    if (cfsCfgMaster.productInfo.isLinuxPlatform()) {
      CommandRunner task = new CommandRunner();
      task.executeWithLog("/sbin/sysctl net.ipv4.ip_forward");
      // Output such as "net.ipv4.ip_forward = 0", or an error, fails the check and is logged as a
      // system error.
      if (task.getStdout()
          .indexOf("net.ipv4.ip_forward = 1") != -1) {
        status = true;
      } else {
        loggingEvent.systemError("ip packet forwarding sysctl rule is not set.");
      }
    }

    return (status);
  }

  /**
   * Reads the kernel forwarding flag straight from procfs, as a second check alongside the sysctl
   * query.
   */
  private boolean getProtocolStatusBridgeForwardingProcfile() {
    boolean status = false;

    if (cfsCfgMaster.productInfo.isLinuxPlatform()) {
      CommandRunner task = new CommandRunner();
      task.executeWithLog("cat /proc/sys/net/ipv4/ip_forward");
      // The file holds "1" when forwarding is on, so a check on the first character is enough;
      // "0", or empty output, fails.
      if (task.getStdout()
          .startsWith("1")) {
        status = true;
      } else {
        loggingEvent.systemError("ip packet forwarding proc rule is not set.");
      }
    }

    return (status);
  }

  /**
   * Returns the sniffer configuration as JSON, in whatever form the sniffer object produces.
   */
  public final String getProtocolMonitorCfg() {
    return NetworkManager.getInstance()
        .getNetwork()
        .snifferGet()
        .toJSON();
  }

  /**
   * Returns the iptables settings, including the chain name used by the status checks, as JSON.
   */
  public final String getIptablesCfg() {
    return (NetworkManager.getInstance()
        .getNetwork()
        .iptablesGet()
        .toJSON());
  }

  /**
   * Reports the proxy's blocking and logging flags, each defaulting to "true" when it is not set.
   */
  public final String getProxyConfiguration() {
    JSONObject jsonObj = new JSONObject();

    // Exceptions are swallowed, so a failure returns only the keys that were put before it,
    // possibly "{}".
    try {
      jsonObj.put("blocking_enabled",
          proxyConfiguration.getInstance()
              .getParameter("blocking_enabled", "true"));
      jsonObj.put("logging_enabled",
          proxyConfiguration.getInstance()
              .getParameter("logging_enabled", "true"));
    } catch (Exception e) {
      // SILENT
    }
    return (jsonObj.toString());
  }

  /**
   * Applies the protocol-monitor form: it writes each sniffer and iptables field, saves, updates
   * the proxy flags, re-initializes the receiver, and then stops or restarts the sniffer as
   * needed. Any exception skips the remaining steps but leaves the setters that already ran in
   * effect, and it is only logged.
   */
  public final void setProtocolMonitorCfg(HashMap<String, String> parmMap) {
    final String CURRENT_METHOD_NAME = "setProtocolMonitorCfg";

    boolean enabledOld;
    String pcapFilterOld;

    // The enabled flag and pcap filter are captured before any setter runs, so that the restart
    // decision below can compare old values with new ones.
    try {
      enabledOld = NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .isEnabled();
      pcapFilterOld = NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .pcapFilterGet();
      NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .isCollectStats();

      // The raw form strings are passed to the setters, which do any conversion of their own; a
      // missing key passes null.
      NetworkManager.getInstance()
          .getNetwork()
          .iptablesGet()
          .chainSet(parmMap.get("iptablesChain"));
      NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .clientCommunicationTimeoutSet(
              parmMap.get("clientCommunicationTimeout"));
      NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .collectStatsSet(parmMap.get("collectStats"));
      NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .enabledSet(parmMap.get("enabled"));
      NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .localUdpPortLogsSet(parmMap.get("localUdpPortLogs"));
      NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .maxBlockedSet(parmMap.get("maxBlocked"));
      NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .networkInterfaceSet(parmMap.get("networkInterface"));
      NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .pcapFilterSet(parmMap.get("pcapFilterSelection"),
              parmMap.get("pcapFilter"));
      NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .processingSet(parmMap.get("processing"));
      NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .prosimSet(parmMap.get("prosim"));
      NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .remoteUdpPortLogsSet(parmMap.get("remoteUdpPortLogs"));
      NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .useClientCacheSet(parmMap.get("useClientCache"));

      // The network configuration is saved before the sniffer is restarted, so that the restart
      // works from the saved settings.
      NetworkManager.getInstance()
          .saveConfiguration();

      proxyConfiguration.getInstance()
          .setParameter("blocking_enabled", parmMap.get("blocking_enabled"));
      proxyConfiguration.getInstance()
          .setParameter("logging_enabled", parmMap.get("logging_enabled"));

      // The receiver is re-initialized on every save, whether or not the sniffer is restarted.
      snifferReceiver.getInstance()
          .init();

      // Statistics are reset whenever collection is on after the change, even if collection was
      // already on before.
      if (NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .isCollectStats()) {
        SnifferStatistics.getInstance()
            .reset();
      }

      // re-start sniffer.
      // compare the old and new configuration publishing them when they differ.

      if (!NetworkManager.getInstance()
          .getNetwork()
          .snifferGet()
          .isEnabled()) {
        // need to stop sniffer
        NetworkManager.getInstance()
            .getNetwork()
            .netexecGet()
            .executeSnifferStop();
      } else if (cfsCfgMaster.productInfo.getFeatureSet()
          .isProtocolMonitorSupported()) {
        // Because && binds tighter than ||, this reads (was off and is now on) or (filter
        // changed). For example, going from enabled with filter "tcp" to enabled with filter "udp"
        // restarts the sniffer, while saving unchanged settings does not. Nothing here runs when
        // the product does not support the protocol monitor.
        if (!enabledOld && NetworkManager.getInstance()
            .getNetwork()
            .snifferGet()
            .isEnabled() || !pcapFilterOld.equals(NetworkManager.getInstance()
            .getNetwork()
            .snifferGet()
            .pcapFilterGet())) {
          NetworkManager.getInstance()
              .getNetwork()
              .netexecGet()
              .executeSnifferRestart();
        }
      }
    } // try
    catch (Exception Ex) {
      // Failures are only logged and never rethrown, so the caller cannot tell a failed save from
      // a successful one.
      if (logging.getInstance()
          .perrReady()) {
        logging.getInstance()
            .perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, Ex);
      }
    }
  }

  /**
   * Returns the fixed choices br0, eth0 and eth1 rather than querying the system.
   */
  public final List<String> getNetworkInterfaces() {
    List<String> interfaceList = new ArrayList<String>();

    interfaceList.add("br0");
    interfaceList.add("eth0");
    interfaceList.add("eth1");

    return (interfaceList);
  }

  /* returns the sniffer statistics for display */
  public final TreeMap<String, String> getProtocolStats() {
    // The default-locale formatter adds grouping separators, so 1234567 prints as "1,234,567"
    // under an English locale.
    NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());

    // A TreeMap sorts the rows by label, so the display order is alphabetical, not the order in
    // which rows are added.
    TreeMap<String, String> tm = new TreeMap<String, String>();

    nf.setParseIntegerOnly(true);

    // While collection is stopped, the only row is "Stat Collector" set to "Stopped".
    if (NetworkManager.getInstance()
        .getNetwork()
        .snifferGet()
        .isCollectStatsStopped()) {
      tm.put("Stat Collector", "Stopped");
    } else {
      String tempNumber;
      String formatTempvar;
      tempNumber = "" + nf.format(SnifferStatistics.getInstance()
          .getLogged());
      tm.put("Logged", tempNumber);

      IptablesBlocker tmp = new IptablesBlocker();
      tempNumber = nf.format(tmp.getBlockedTcpCount()) + " / " + nf
          .format(tmp.getBlockedUdpCount());
      String rowLabel = "Block Rules-Tcp/Udp";
      tm.put(rowLabel, tempNumber);

      // Shows blocked packets out of all decided packets; for example, 5 blocked and 15 allowed
      // gives "5 of 20".
      tempNumber = nf.format(
          SnifferStatistics.getInstance()
              .getBlocked()) + " of " + nf.format(
          SnifferStatistics.getInstance()
              .getBlocked() + SnifferStatistics.getInstance()
              .getAllowed());
      rowLabel = "Blocked";
      tm.put(rowLabel, tempNumber);

      formatTempvar = nf.format(
          SnifferStatistics.getInstance()
              .getUsername());
      // Row format is "<with username> of <total>  (<percent>)", where the total is the packets
      // with a username plus those without one, and the percent comes from getPercentage.
      tempNumber = nf.format(
          SnifferStatistics.getInstance()
              .getUsername() + SnifferStatistics.getInstance()
              .getNoUsername()) + "  (" + getPercentage(
          SnifferStatistics.getInstance()
              .getUsername(),
          SnifferStatistics.getInstance()
              .getUsername() + SnifferStatistics.getInstance()
              .getNoUsername()) + ")";
      rowLabel = "Username";
      tm.put(rowLabel, formatTempvar + " of " + tempNumber);

      formatTempvar = nf.format(
          SnifferStatistics.getInstance()
              .getClientResponse());
      tempNumber = nf.format(
          SnifferStatistics.getInstance()
              .getClientResponse() + SnifferStatistics.getInstance()
              .getNoClientResponse()) + "  (" + getPercentage(
          SnifferStatistics.getInstance()
              .getClientResponse(),
          SnifferStatistics.getInstance()
              .getClientResponse() + SnifferStatistics.getInstance()
              .getNoClientResponse()) + ")";
      rowLabel = "Client Response";
      tm.put(rowLabel, formatTempvar + " of " + tempNumber);

      // Gives the share of all known and unknown packets that needed a client request, namely
      // responses plus non-responses.
      String SnifferClientResponse = getPercentage(
          SnifferStatistics.getInstance()
              .getClientResponse() + SnifferStatistics.getInstance()
              .getNoClientResponse(),
          SnifferStatistics.getInstance()
              .getKnown() + SnifferStatistics.getInstance()
              .getUnknown());
      rowLabel = "Client Requested";
      tm.put(rowLabel, SnifferClientResponse + " of packets");

      formatTempvar = nf.format(
          SnifferStatistics.getInstance()
              .getClientResponseCache());
      tempNumber = nf.format(
          SnifferStatistics.getInstance()
              .getNoClientResponseCache());
      rowLabel = "Client Response Cache/No Client";
      tm.put(rowLabel, formatTempvar + " / " + tempNumber);

      formatTempvar = nf.format(
          SnifferStatistics.getInstance()
              .getSystemPhysicalMemory());
      tempNumber = nf.format(
          SnifferStatistics.getInstance()
              .getSystemVirtualMemory());
      rowLabel = "System Memory Physical/Virtual";
      tm.put(rowLabel, formatTempvar + " / " + tempNumber + " size");

      formatTempvar = nf.format(
          SnifferStatistics.getInstance()
              .getTimeoutClientResponse());
      rowLabel = "Client Response Timeout";
      tm.put(rowLabel, formatTempvar);

      tempNumber =
          nf.format(
              SnifferStatistics.getInstance()
                  .getTcp()) + " / " + nf.format(
              SnifferStatistics.getInstance()
                  .getTcpIpv4()) + " / " + nf.format(
              SnifferStatistics.getInstance()
                  .getTcpIpv6());
      rowLabel = "Generic Protocol-Tcp/Ipv4/Ipv6";
      tm.put(rowLabel, tempNumber);

      tempNumber =
          nf.format(
              SnifferStatistics.getInstance()
                  .getUdp()) + " / " + nf.format(
              SnifferStatistics.getInstance()
                  .getUdpIpv4()) + " / " + nf.format(
              SnifferStatistics.getInstance()
                  .getUdpIpv6());
      rowLabel = "Generic Protocol-Udp/Ipv4/Ipv6";
      tm.put(rowLabel, tempNumber);

      tempNumber =
          nf.format(
              SnifferStatistics.getInstance()
                  .getGre()) + " / " + nf.format(
              SnifferStatistics.getInstance()
                  .getGreIpv4()) + " / " + nf.format(
              SnifferStatistics.getInstance()
                  .getGreIpv6());
      rowLabel = "Generic Protocol-Gre/Ipv4/Ipv6";
      tm.put(rowLabel, tempNumber);

      formatTempvar = nf.format(
          SnifferStatistics.getInstance()
              .getKnown());
      tempNumber = nf.format(
          SnifferStatistics.getInstance()
              .getKnown() + SnifferStatistics.getInstance()
              .getUnknown()) + "  (" + getPercentage(
          SnifferStatistics.getInstance()
              .getKnown(),
          SnifferStatistics.getInstance()
              .getKnown() + SnifferStatistics.getInstance()
              .getUnknown()) + ")";
      rowLabel = "Protocols Known";
      tm.put(rowLabel, formatTempvar + " of " + tempNumber);

      rowLabel = "Generic Protocol-Other";
      // Unlike the other counters, this value is concatenated as a plain number, without locale
      // grouping.
      tempNumber =
          SnifferStatistics.getInstance()
              .getOtherProtocol() + "";
      tm.put(rowLabel, tempNumber);

      formatTempvar =
          nf.format(
              SnifferStatistics.getInstance()
                  .getIdentifiedPort());
      tempNumber =
          nf.format(
              SnifferStatistics.getInstance()
                  .getIdentifiedSignature());
      String tempNumber2 =
          nf.format(
              SnifferStatistics.getInstance()
                  .getIdentifiedAppname());
      rowLabel = "Identified by Port/Sig/AppName";
      tm.put(rowLabel, formatTempvar + " / " + tempNumber + " / " + tempNumber2);

      formatTempvar = getPercentage(
          SnifferStatistics.getInstance()
              .getIdentifiedPort(),
          SnifferStatistics.getInstance()
              .getKnown());
      tempNumber = getPercentage(
          SnifferStatistics.getInstance()
              .getIdentifiedSignature(),
          SnifferStatistics.getInstance()
              .getKnown());
      tempNumber2 = getPercentage(
          SnifferStatistics.getInstance()
              .getIdentifiedAppname(),
          SnifferStatistics.getInstance()
              .getKnown());
      rowLabel = "Identified by Port/Sig/AppName%";
      tm.put(rowLabel, formatTempvar + " / " + tempNumber + " / " + tempNumber2);

      formatTempvar = nf.format(
          SnifferStatistics.getInstance()
              .getBlockedPort());
      tempNumber = nf.format(
          SnifferStatistics.getInstance()
              .getBlockedSignature());
      tempNumber2 = nf.format(
          SnifferStatistics.getInstance()
              .getBlockedAppname());
      rowLabel = "Blocked by Port/Sig/AppName";
      tm.put(rowLabel, formatTempvar + " / " + tempNumber + " / " + tempNumber2);

      // dynamic protocol names
      Map<String, Long> dputm = SnifferStatistics.getInstance()
          .getDynamicCounters();
      // Adds one row per dynamically counted protocol, labelled "Specific Protocol-<name>", with
      // its count and its share of known packets.
      for (Map.Entry<String, Long> mval : dputm.entrySet()) {
        formatTempvar = nf.format(mval.getValue()) + "  (" + getPercentage(
            (mval.getValue()).longValue(),
            SnifferStatistics.getInstance()
                .getKnown()) + ")";
        rowLabel = "Specific Protocol-" + (mval.getKey());
        tm.put(rowLabel, formatTempvar);
      }

      // From here on, values are printed with exactly two decimals, so an average of 0.5 ms shows
      // as "0.50 ms".
      nf.setParseIntegerOnly(false);
      nf.setMaximumFractionDigits(2);
      nf.setMinimumFractionDigits(2);
      String totalProcessingAverage = "Packet Processing Average Time";
      // Both rate rows are skipped when no packets have been counted, which avoids dividing by
      // zero.
      if (SnifferStatistics.getInstance()
          .getKnown() + SnifferStatistics.getInstance()
          .getUnknown() > 0) {
        tm.put(totalProcessingAverage, nf.format(
            (double) (SnifferStatistics.getInstance()
                .getPacketProcessingTotalTime()) / (SnifferStatistics.getInstance()
                .getKnown() + SnifferStatistics.getInstance()
                .getUnknown())) + " ms");
        rowLabel = "Packets Processed";
        // Rate is packets divided by seconds since the sniffer started; for example, 10,000
        // packets over 50,000 ms gives "200.00 / sec ".
        tm.put(rowLabel, nf.format((double) (SnifferStatistics.getInstance()
            .getKnown() + SnifferStatistics.getInstance()
            .getUnknown()) / ((double) (TimeUtils.currentTimeMillis() - SnifferStatistics.getInstance()
            .getSnifferStartTime()) / (double) 1000)) + " / sec ");
      }

      // The average is the total client response time divided by the number of responses; for
      // example, 300 ms over 4 responses gives "75.00 ms", and the row is omitted when there are
      // no responses.
      if (SnifferStatistics.getInstance()
          .getClientResponse() > 0) {
        rowLabel = "Client Response Average Time";
        tm.put(rowLabel, nf.format(
            (double) SnifferStatistics.getInstance()
                .getClientResponseTotalTime() / (double) SnifferStatistics.getInstance()
                .getClientResponse()) + " ms");
      }
    }

    return (tm);
  }

  // used in getProtocolStats
  private static String getPercentage(long currentValue, long currentTotal) {
    // The percentage from IntParser.ratioPercent passes through IntParser.clampPercent, is
    // truncated to an int and is suffixed with "%", so a value of 37.9 shows as "37%".
    StringBuffer formatBuffer = new StringBuffer();
    formatBuffer.append(
        (int) IntParser.clampPercent(0L, IntParser.ratioPercent((double) currentValue,
            (double) currentTotal)) + "%");
    return (formatBuffer.toString());
  }

  /**
   * Returns JSON saying whether remote logging is in use and whether its server resolves and
   * answers. Error codes go under "errorcode", while a thrown exception is reported under
   * "exception".
   */
  public final String getRemoteLogfileStatus() {
    JSONObject result = new JSONObject();
    String jsonString = null;

    try {
      // Remote logging counts as in use only when a log system index is set (greater than -1) and
      // the log system is enabled.
      result.putOpt("logsystem",
          cfg.getLogSystemIndex() > -1 && cfg.isLogSystemEnabled());

      result.putOpt("status", true);
      // only check the logsystem status if we
      // are using it
      if ((Boolean) result.get("logsystem")) {
        // Make sure one is identified
        if (SystemUtils.getIpAddress(cfg.getLogServerAddress()) == null) {
          // An address that does not resolve to an IP gets code protocol_logging_001, and no
          // search for a logger is made.
          result.putOpt("status", false);
          result.putOpt("errorcode", "protocol_logging_001");
        } else {
          // And is actualy a log server...
          RemoteLoggerFinder task = new RemoteLoggerFinder();
          // This search runs synchronously in the request thread and is separate from the shared
          // findLoggerJob.
          JSONObject loggerFound = task.findRemoteLogger(cfg.getLogServerAddress(), 3000);
          // An empty result object means nothing answering as a logger was found at that address.
          if (loggerFound.length() <= 0) {
            result.putOpt("status", false);
            result.putOpt("errorcode", "protocol_logging_002");
          }
          result.putOpt("details", cfg.getLogServerAddress() + " / "
              + SystemUtils.getIpAddress(cfg.getLogServerAddress()));
        }
      }
      jsonString = result.toString();
    }
    catch (Exception e) {
      // Any exception replaces the result with a hand-built JSON string carrying code
      // protocol_logging_003 and the exception text.
      jsonString = "{\"status\":false,\"exception\":\"protocol_logging_003\",\"msg\":\""
          + e.toString()
          + "\"}";
    }

    return (jsonString);
  }

  /*
   * reports the state and the results of the remote logger search job. */
  public final String findRemoteLoggers() throws JSONException {
    final String methodName = "findRemoteLoggers";
    // The shared field is read once, so the rest of the method works on one job reference even
    // after the field is cleared below.
    RemoteLoggerFinder jobReference = findLoggerJob;
    JSONObject result = new JSONObject();
    String jsonString = null;
    Map oList = null;
    // With no stored job, the result is {"error":...,"completed":true}, so a poller stops asking.
    if (jobReference == null) {
      result.put("error", "No session job in Queue");
      result.put("completed", true);
    } else {
      oList = jobReference.getDiscoveredLoggerObjects();
      // Until the job starts, only "queued" is reported. After it starts, partial results are
      // listed while it runs, and "noneFound" is reported only once it is frozen with nothing
      // discovered.
      if (!jobReference.isStarted()) {
        result.put("queued", true);
      } else {
        if (jobReference.isFrozen() && oList.isEmpty()) {
          result.put("noneFound", true);
        } else {
          result.put("loggers", oList.values());
        }
      }
      // A frozen job is reported as completed and released from the shared field, so the next poll
      // gets the no-job answer, and a new search needs findRemoteLoggersStartJob.
      if (jobReference.isFrozen()) {
        result.put("completed", true);
        findLoggerJob = null;
        if (logging.getInstance()
            .pmedReady()) {
          logging.getInstance()
              .pmed(CURRENT_CLASS_NAME, methodName,
                  "Removed the stored object");
        }
      }
    }
    jsonString = result.toString();
    return (jsonString);
  }

  /**
   * Starts a remote-logger search unless one of that job type is already queued; in that case the
   * stored job is left in place, and findRemoteLoggers keeps reporting it.
   */
  public final void findRemoteLoggersStartJob() {
    if (!jobQueue.getInstance()
        .isJobEnqueued(JobDefaults.getRemoteLoggersSearchType())) {
      findLoggerJob = new RemoteLoggerFinder();
      jobQueue.getInstance()
          .enqueue(findLoggerJob, true);
    }
  }

  /*
   * this view is for viewing to see which machines are blocked.
   * the addr and port are stated. */
  public static final String getProtocolBlockReport() {
    // Builds an HTML page that lists each DROP rule from the Protocols chain, which
    // findRemoteLoggers does not touch. It uses the shared header and footer.
    final String methodName = "getProtocolBlockReport";
    StringBuffer htmlreport;
    String cmd;
    CommandRunner task;
    String stdoutContents;
    String stderrContents;
    BufferedReader b;
    String line;
    int temp = 0;

    // The Protocols chain holds the block rules, so its DROP lines are the blocked source
    // addresses and ports.
    cmd = "/sbin/iptables --numeric --list Protocols";

    task = new CommandRunner();
    task.executeWithLog(cmd);
    stdoutContents = task.getStdout();
    stderrContents = task.getStderr();

    htmlreport = new StringBuffer();
    // make standard html headers
    htmlreport.append(
        HtmlReportUtil.createViewerHeader("rb",
            cfsCfgMaster.productInfo.getProductName(), cfsCfgMaster.productInfo.getProductVersion(), " - Protocol Block Report", "", ""));
    htmlreport.append(
        "<span class=\"body1\"><b>" + "A List of Source IP Addresses and Local Ports Currently Blocked" +
            "</b></span>");
    htmlreport.append("<br>");
    htmlreport.append("<br>");

    // Any text on stderr means the listing cannot be used, so only an error line is shown and
    // stdout is ignored.
    if (!stderrContents.equals("")) {
      htmlreport.append(
          "<span class=\"body1\">" + "Error: Unable to acquire data." + "</span>");
      htmlreport.append("<br>");
      htmlreport.append("<br>");
    } else {
      try {
        b = new BufferedReader(new StringReader(stdoutContents));
        line = b.readLine();
        while (line != null) {
          // Only lines that begin with DROP count as blocked entries; the chain header, column
          // titles and other targets are skipped. Each line is inserted into the page as it
          // stands.
          if (line.startsWith("DROP")) {
            temp++;
            htmlreport.append("<span class=\"body1\">" + line + "</span>");
            htmlreport.append("<br>");
          }
          line = b.readLine();
        }
        b.close();
        // With no DROP lines, the page says "no blocked rules" instead of showing an empty list.
        if (temp == 0) {
          htmlreport.append(
              "<span class=\"body1\">" + "no blocked rules" + "</span>");
          htmlreport.append("<br>");
          htmlreport.append("<br>");
        } else {
          htmlreport.append("<br>");
        }
      }
      catch (Exception e) {
        if (logging.getInstance()
            .perrReady()) {
          logging.getInstance()
              .perr(CURRENT_CLASS_NAME, methodName, "ERROR:(" + e + ")");
          logging.getInstance()
              .perrStackTrace(CURRENT_CLASS_NAME, methodName, e);
        }
      }
    }
    htmlreport.append(HtmlReportUtil.createFooter());
    return (htmlreport.toString());
  }

}
