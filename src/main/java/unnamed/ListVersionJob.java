/*
 * Stops the native list plugin, swaps in a plugin configuration for list version 7, 8 or 9 when
 * the requested version differs from the one in use, starts the plugin again and then restarts the
 * service. performJob drives the order: shutdown, read the current pluginCfgData, dispatch to a
 * switchTo method, startup, then reset the cfs configuration. Each switchTo method builds a
 * pluginCfgData with the same local file and plugin class and its own remote paths, clears the
 * registry, touches the plugin's repair file and registers the new configuration. switchToV9 first
 * converts every licensed account's block policies, block contents, throttle caps and URL category
 * entries for the deleted and merged categories. It then stores a JSON report per account and
 * queues it as a templated event.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.proxy.throttle.throttlePolicy;
import wc.utils.list.listhackInterface;
import wc.utils.list.nativeListPluginV7;
import wc.utils.list.pluginCfgData;
import wc.utils.logging.logging;
import wc.utils.policy.policyDataBlock;
import wc.utils.policy.policyDataBlockContent;
import wc.utils.utilProductPaths;
import wc.utils.utilShutdown;

/**
 * Switches the native list plugin to the requested list version and then
 * restarts the service.
 */
public class ListVersionJob extends AbstractJob {

  // ---------------------------------------------------------------------------
  
  private static final String JOB_NAME = "jobQueueDataListDownloadTest";

  // ---------------------------------------------------------------------------

  private int listVersion;

  // ---------------------------------------------------------------------------
  
  public ListVersionJob(int command) {
    // The constructor argument is the target list version; performJob compares it with the current
    // configuration, so it is not a queue command code.
    super(JobDefaults.getListType(), 0);
    setDescription("Set List Version");
    // Only 7, 8 and 9 lead to a switch; any other value reaches the default branch in performJob,
    // which only logs.
    listVersion = command;
  }

  // ---------------------------------------------------------------------------
  
  @Override
  public boolean performJob() {
    boolean result = true;
    final String methodName = "performJob";

    try {

      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(JOB_NAME, methodName, "PRE-SHUTDOWN");
      }

      // The plugin is shut down before its configuration is read and replaced, and startup comes
      // only after the switch, so the plugin that starts is the one just registered.
      listhackInterface.getInstance().shutdown();

      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(JOB_NAME, methodName, "POST-SHUTDOWN");
      }

      // A null configuration leaves nothing to compare against, so the else branch only logs, yet
      // startup, reset and the service restart below still run.
      pluginCfgData existing = listhackInterface.getInstance().getPluginCfg();

      if (existing != null) {

        // Equal versions skip the switch entirely: with version 8 requested and 8 in use, nothing
        // is re-registered, but the plugin is still restarted.
        if (listVersion != existing.getListVersion()) {

          switch (listVersion) {
            case 7:
              switchToV7();
              break;

            case 8:
              switchToV8();
              break;

            case 9:
              switchToV9();
              break;

            default:

              if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(JOB_NAME, methodName,
                  "DO-NOTHING");
              }
          }
        }
      }
      else {
        if (logging.getInstance().perrReady()) {
          logging.getInstance().perr(JOB_NAME, methodName,
            "DO-NOTHING");
        }
      }

      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(JOB_NAME, methodName, "PRE-STARTUP");
      }

      listhackInterface.getInstance().startup();

      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(JOB_NAME, methodName, "POST-STARTUP");
      }

      // The cfs configuration is reset only after startup succeeds; an exception earlier in the
      // try block skips it.
      CfsData.cfsConfig.reset();

      setResultStatus(true);
      setResultDescription("Successfully Reset Native List");
      setResultDescription("List version switched -  restarting service.");
    }
    catch (Throwable t) {
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(JOB_NAME, methodName,
          "Exception switching list versions: " + t.getMessage());
      }
    }

    // The restart is requested on both the success and the failure path, followed by a five-second
    // pause before performJob returns.
    utilShutdown.restartService(cfsCfgMaster.productInfo);
    SystemUtils.sleepQuietly(5000L);

    return result;
  }

  // ---------------------------------------------------------------------------

  /**
   * Represents an entry in the List Conversion report.  An entry has a name 
   * and a list of reasons for the conversion report.
   */
  private static class ReportEntry {
    /**
     * Holds the block uid, throttle policy name or category name, depending on which process
     * method builds the entry.
     */
    public final String name;
    /**
     * reasons is not final because clearReasons replaces the whole array rather than emptying it.
     */
    public JSONArray reasons = new JSONArray();
    
    public ReportEntry(final String _name) {
      name = _name;
    }

    public void addReason(final String reason) {
      reasons.put(reason);
    }

    public void clearReasons() {
      reasons = new JSONArray();
    }

    /**
     * Produces the same name/reasons shape that buildReportJson writes for each entry.
     */
    public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("name", name);
      jsonObject.put("reasons", reasons);
      return jsonObject;
    }
  }
  
  // ---------------------------------------------------------------------------

  private static String getCategoryName(final DeviceAddress account,
                                        final int category) {
    // Looks the category up in the account's plugin view; a null lookup or any Throwable falls
    // through to a fallback label, so the report always gets a name.
    try {
      final CategoryData finfo = 
        ServiceLocator.getPluginView(account).get(category);
      if (finfo != null) {
        return finfo.getName();
      }
    }
    catch (final Throwable t) {
      // The error and its stack trace are written only while the diagnostic log is enabled;
      // otherwise the failure is silent.
      if (DiagnosticLog.getInstance().isEnabled()) {
        DiagnosticLog.getInstance().error("jobQueueDataListDownloadTest", "getCategoryName",
          String.format(
            "ERROR: Unable to find name for category index %d for key %s. %s",
            category, account.getSerialNumber(), t));
        DiagnosticLog.getInstance().exception("jobQueueDataListDownloadTest",
          "getCategoryName", t);
      }
    }

    // Fallback label, for example category 86 with no data becomes "category index 86".
    return String.format("category index %d", category);
  }

  // ---------------------------------------------------------------------------

  // <p>
  // Switches to the V9 list.
  // </p>
  // 
  // <p>
  // Builds and registers a pluginCfgData pointing at the V9 download URLs.
  // Before that, every account's policies are converted: deleted categories
  // are removed and merged categories are moved to their target category.
  // A report of the changes is stored for each account and mailed.
  // </p>
  // 
  public static void switchToV9() {
      // Unlike switchToV7 and switchToV8, this path rewrites stored customer data, so a restore
      // point is created first, before any account is touched.
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(JOB_NAME, "setV9", "SWITCH TO V9");
      }

      RestorePointManager.createDefaultRestorePoint();

      // The local list file, plugin class and flags match the V7 and V8 settings; only the remote
      // download paths differ.
      final pluginCfgData cfgData = new pluginCfgData();
      cfgData.addListFileToClasspathSet("true");
      cfgData.useOnlyPositiveSet("false");
      cfgData
        .listFilenameSet(utilProductPaths.createPluginPath("data"
          + utilProductPaths.getFileSeparator() + "data.war"));
      cfgData.pluginClassNameSet("wc.utils.list.nativeListPluginV7");
      cfgData.pluginSet(new nativeListPluginV7());
      cfgData.remoteUrlSet("https://downloads.vendor.example/release/filterlist/v9/standard/list.war");
      cfgData.remoteFtpSet("/release/filterlist/v9/standard/");
      cfgData.orderSet("0");
      cfgData.disabledSet("false");
      cfgData.useListCacheSet("false");
      cfgData.embeddedUrlCheckingSet(false);
      cfgData
        .asiaRemoteUrlSet("https://downloads.vendor.example/release/filterlist/v9/asia/list.war");

      // Deprecated categories
      List<Integer> deletedCategories = new ArrayList<Integer>();
      // Categories in this list are stripped from blocks, exemptions, caps and URL entries with no
      // replacement.
      deletedCategories.add(86);
      deletedCategories.add(49);
      deletedCategories.add(54);

      // Categories merged into another one (source -> target)
      Map<Integer, Integer> alteredCategories = new HashMap<Integer, Integer>();
      // Several sources can share one target, as 37 and 39 both map to 11; the process methods
      // must tolerate the target being touched more than once.
      alteredCategories.put(6, 36);
      alteredCategories.put(15, 1);
      alteredCategories.put(37, 11);
      alteredCategories.put(39, 11);
      alteredCategories.put(84, 83);
      
      Map<Integer,Integer> capMap = new HashMap<>();
      capMap.put(83, 250);
      capMap.put(88, 999999);
      capMap.put(81, 500);

      // Each license gets its own report map, conversion pass, stored JSON and possibly its own
      // email.
      for (final LicenseInfo2 cLic : ServiceLocator.getDefaultAccess().getLicenses()) {
        // A TreeMap orders sections by name, so reports list Bandwidth Management, Filter
        // Categories, Filter Content and URL Customizations in that order, whatever the insertion
        // order.
        final Map<String, List<ReportEntry>> report = new TreeMap<String, List<ReportEntry>>();

        DeviceAddress account = DeviceAddress.ofSerial(cLic.getSerialNumber());

        // Filter Categories
        report.put("Filter Categories", processBlocks(account, deletedCategories, alteredCategories));

        // Filter Content
        report.put("Filter Content", processBlockContents(account, deletedCategories, alteredCategories));

        // Bandwidth Management
        report.put("Bandwidth Management", processCaps(account, deletedCategories, alteredCategories));

        // URL Customizations
        report.put("URL Customizations", mergeVersionCategories(account, deletedCategories, alteredCategories));

        // Build output
        String json = buildReportJson(report);
        // The email text is derived from the same JSON string that is stored, so both always
        // describe the same changes.
        String text = formatReport(json);
        
        // The JSON is stored under this key for every account, even when no section has changes
        // and it is an empty array.
        ServiceLocator.getCustomerSettings(account).setValue("KVCONVERSION_REPORT", json);

        final TemplatedEvent templatedEvent = new TemplatedEvent(text);
        templatedEvent.setAccount(account);

        // Queue the conversion report email
        if (cLic.getStatus() == 0) {
          if (!ServiceLocator.getAccessPolicy().queueTemplatedEvent(templatedEvent)) {
            logging.getInstance().eventLog("System", "ListConversionReportEmail",
              "Unable to queue List Conversion Email");
          }
        }
      }

      // The registry is cleared only after every account is converted, and a new registration
      // follows shortly after.
      PluginRegistry.getInstance().clearPlugins();
      try {
        // createNewFile returns false without error when the file already exists; only an
        // IOException is logged, and registration still goes ahead.
        new File(nativeListPluginV7.REPAIR_FILE).createNewFile();
      }
      catch (IOException ex) {
        if (logging.getInstance().perrReady()) {
          logging.getInstance().perr(JOB_NAME, "setV9",
            "Exception switching list versions: " + ex.getMessage());
        }
      }

      PluginRegistry.getInstance().registerPlugin(cfgData);
    }
  
  // ---------------------------------------------------------------------------

  private static String buildReportJson(final Map<String, List<ReportEntry>> report) {
    // Sections with no entries are dropped, so an account with no changes yields "[]"; otherwise
    // each section becomes {type, data:[{name, reasons}]}.
    final JSONArray jsonArray = new JSONArray();
    report.entrySet().stream().forEach(e -> {
      if (!e.getValue().isEmpty()) {
        final JSONObject type = new JSONObject();
        type.put("type", e.getKey());
        final JSONArray data = new JSONArray();
        e.getValue().stream().forEach(v -> {
          final JSONObject object = new JSONObject();
          object.put("name", v.name);
          object.put("reasons", v.reasons);
          data.put(object);
        });
        type.put("data", data);
        jsonArray.put(type);
      }
    });
    return jsonArray.toString();
  }

  // ---------------------------------------------------------------------------

  // <p>
  // This method will format the report's json into a formatted string
  // appropriate for the email template.
  // </p>
  // 
  private static String formatReport(final String json) {
    // Parses the JSON back and writes the section type, then each name indented by a tab and each
    // reason by two tabs, with blank lines between entries and sections.
    JSONArray objects = new JSONArray(json);
    StringBuilder builder = new StringBuilder();
    // for each object in 'objects'
    for (int i = 0; i < objects.length(); i++) {
      JSONObject object = objects.getJSONObject(i);
      // Objects missing a required key are skipped rather than causing an exception.
      if (object.has("data") && object.has("type")) {
        // add the object's 'type'
        builder.append(object.getString("type")).append("\n");
        JSONArray data = object.getJSONArray("data");
        // for each sub object in 'data'
        for (int j = 0; j < data.length(); j++) {
          JSONObject subObject = data.getJSONObject(j);
          if (subObject.has("name") && subObject.has("reasons")) {
            // append the subobjects name
            builder.append("\t").append(subObject.getString("name")).append("\n");
            JSONArray reasons = subObject.getJSONArray("reasons");
            // for each reason in 'reasons'
            for (int k = 0; k < reasons.length(); k++) {
              // append that reason (indented)
              builder.append("\t\t").append(reasons.getString(k)).append("\n");
            }
            builder.append("\n");
          }
        }
        builder.append("\n");
      }
    }

    // An empty builder means every section was empty, as for "[]" from buildReportJson, so the
    // email states that nothing changed.
    if (builder.length() == 0) {
      builder.append("No changes found.\n");
    }

    return builder.toString();
  }

  // ---------------------------------------------------------------------------

  // <p>
  // Process data block data and add the applicable deletion reasons
  // </p>
  // 
  private static List<ReportEntry> processBlocks(
      final DeviceAddress account,
      final List<Integer> oldCategories, 
      final Map<Integer, Integer> mergedCategories) {

    // Collects one entry per changed block; unchanged blocks produce no entry and no write.
    List<ReportEntry> entries = new ArrayList<>();
    
    final List<policyDataBlock> updates = new ArrayList<>();

    // iterate through all policy blocks, removing affected categories
    BlockRepository blocks = (BlockRepository) ServiceLocator.getPolicyData(account, "BLOCK");
    // Only blocks returned by the default filter are examined.
    for (final policyDataBlock block : blocks.filter(PolicyStore.Defaults.INSTANCE)) {
      final ReportEntry report = new ReportEntry(block.uidGet());
      // Fields are keyed by the decimal string of the category id, so removing "86" drops the
      // block setting for category 86; each removal adds one reason.
      oldCategories.stream()
        .filter(c -> block.getCategoryBlockedInfo(c) != null)
        .map(c -> {
          block.removeField(Integer.toString(c));
          return c;
        })
        .forEach(c -> {
          report.addReason(
            String.format(
              "Blocked category \"%s\" deleted", getCategoryName(account, c)));
        });

      // If the source is blocked, its field is removed; otherwise, if the target is blocked, the
      // target is unblocked. With 37→11 and 39→11 and only 11 blocked, the first pair removes 11
      // and the second finds it already gone and adds nothing.
      mergedCategories.entrySet().stream().forEach(entry -> {
        if (block.getCategoryBlockedInfo(entry.getKey()) != null) {
          block.removeField(Integer.toString(entry.getKey()));
          report.addReason(
              String.format(
                  "Merged category \"%s\" deleted", getCategoryName(account, entry.getKey())));
        } else if (block.getCategoryBlockedInfo(entry.getValue()) != null) {
          // the merge target is blocked, so unblock it
          block.removeField(Integer.toString(entry.getValue()));
          report.addReason(
            String.format(
              "Merged category \"%s\" unblocked due to conflict",
              getCategoryName(account, entry.getValue())));
        }
      });

      // only add the reason if we found a category to remove, this prevents
      // any unnecessary db updates
      if (report.reasons.length() > 0) {
        // The report's reason count doubles as a change flag, since every removal above adds a
        // reason.
        updates.add(block);
        entries.add(report);
      }
    }

    // Writes happen after the loop, and the repository is fetched again for each update.
    updates.stream().forEach(b -> 
      ((BlockRepository) ServiceLocator.getPolicyData(account,
          "BLOCK")).update(b));
    
    return entries;
  }

  // ---------------------------------------------------------------------------

  // <p>
  // Process block content data and add the applicable deletion reasons
  // </p>
  // 
  private static List<ReportEntry> processBlockContents(
      final DeviceAddress account,
      final List<Integer> oldCategories, 
      final Map<Integer, Integer> mergedCategories) {

    // Exemptions in either list are dropped; merged sources are not replaced by their target
    // category.
    List<ReportEntry> entries = new ArrayList<>();
    
    final List<policyDataBlockContent> updates = new ArrayList<>();

    PolicyContentRepository content = 
      (PolicyContentRepository) ServiceLocator.getPolicyData(account,
          "BLOCK_CONTENT");

    // iterate through block contents, keeping unaffected exempt categories
    for (policyDataBlockContent blockContent : content.filter(PolicyStore.Defaults.INSTANCE)) {
      ReportEntry report = new ReportEntry(blockContent.uidGet());
      // Kept exemptions are gathered first, because the stored list is cleared and rebuilt only
      // when something was dropped.
      List<Integer> goodCategories = new ArrayList<>();
      blockContent.categoryExceptionsGet().stream().forEach(c -> {
        // Example: exemptions [6, 11, 86] keep only 11, since 86 is deleted and 6 is a merge
        // source.
        if (!oldCategories.contains(c) && !mergedCategories.keySet().contains(c)) {
          goodCategories.add(c);
        }
        else {
          report.addReason(
            String.format(
              "Exempt category \"%s\" deleted", getCategoryName(account, c)));
        }
      });

      // only modify block content if a category has been removed
      if (report.reasons.length() > 0) {
        // The exemption list is rebuilt from the kept categories, preserving their original order.
        blockContent.categoryExceptionsClear();
        goodCategories.stream().forEach(c -> 
          blockContent.categoryExceptionsAdd(c));
        updates.add(blockContent);
        entries.add(report);
      }
    }

    // Each changed block content is written back after the loop, once per changed item.
    updates.stream().forEach(u -> 
      ((PolicyContentRepository) ServiceLocator.getPolicyData(account,
        "BLOCK_CONTENT")).update(u));
    
    return entries;
  }

  // ---------------------------------------------------------------------------

  // <p>
  // Process throttle caps and add the applicable deletion reasons
  // </p>
  // 
  private static List<ReportEntry> processCaps(final DeviceAddress account,
                                     final List<Integer> oldCategories,
                                     final Map<Integer, Integer> mergedCategories) {
    final List<ReportEntry> entries = new ArrayList<>();

    // Caps are converted only when the throttle registry's label equals "Categories", ignoring
    // case; other labels return an empty list and leave caps untouched.
    if (!ServiceLocator.getThrottlePolicyRegistry(account).getLabel().equalsIgnoreCase("Categories")) {
      return entries;
    }

    for (final throttlePolicy policy :
      ServiceLocator.getThrottlePolicyRegistry(account).getPolicies()) {
      final ReportEntry report = new ReportEntry(policy.getName());
      boolean save = false;
      
      // Each cap's ids are split into kept and removed; ids are stored as long and narrowed to int
      // to compare with the category lists.
      for (final ThrottleCap cap : policy.getCaps()) {
        boolean deleteFlag = false;
        final List<Long> catList = new ArrayList<>();
        for (long catId : cap.getDomains()) {
          if (oldCategories.contains((int) catId) || mergedCategories.keySet().contains((int) catId)) {
            // The limit is shown after integer division by 1024, so a limit of 2048 reports 2 and
            // 1000 reports 0.
            report.addReason(
              String.format(
                "Category \"%s\" for cap with limit %d deleted",
                getCategoryName(account, (int) catId),
                cap.getLimit() / 1024));
            deleteFlag = true;
          } 
          else {
            catList.add(catId);
          }
        }
        
        if (deleteFlag) {
          // A cap with no categories left is deleted, and the report's reasons are replaced by a
          // single cap-deleted line.
          if (catList.isEmpty()) {
            policy.deleteCap(cap.getUid());
            report.clearReasons();                                           // Remove reason for being used in cap.  This is no longer true.
            report.addReason(String.format("Cap with limit %d deleted", cap.getLimit() / 1024));
          }
          else {
            // The cap is added again under its uid with the same limit and only the kept
            // categories.
            policy.addCap(cap.getUid(), cap.getLimit(), catList);
          }
          save = true;
        }
      }
      
      if (save) {
        // The policy is stored again through addPolicy only if at least one cap changed, and only
        // then is its entry reported.
        ServiceLocator.getThrottlePolicyRegistry(account).addPolicy(policy);
        entries.add(report);
      }
    }

    return entries;
  }

  // ---------------------------------------------------------------------------

  // <p>
  // Removes the host entries of deleted categories and moves the host entries
  // of merged categories to their target category, reporting the changes.
  // </p>
  // 
  private static List<ReportEntry> mergeVersionCategories(
    final DeviceAddress account,
    final List<Integer> oldCategories, 
    final Map<Integer, Integer> mergedCategories) {
    
    final ArrayList<ReportEntry> entries = new ArrayList<>();

    // Report for deleted categories
    oldCategories.stream().forEach(c -> {
      final Collection merged = 
          ServiceLocator.getUrlCategoryStore(account).getCategoryUrls(c);
      if (!merged.isEmpty()) {
        final ReportEntry report = 
          new ReportEntry(getCategoryName(account, c));
        ServiceLocator.getUrlCategoryStore(account).removeEntries(c);
        report.addReason(
          String.format("%d entries removed", merged.size()));
        entries.add(report);
      }
    });

    // Merged category Report for altered categories
    mergedCategories.entrySet().stream().forEach(e -> {
      final Collection merged = 
          ServiceLocator.getUrlCategoryStore(account).getCategoryUrls(e.getKey());
      if (!merged.isEmpty()) {
        // The entry is named after the target, so 37→11 and 39→11 can each add a separate entry
        // named after category 11.
        final ReportEntry report = 
          new ReportEntry(getCategoryName(account, e.getValue()));
        ServiceLocator.getUrlCategoryStore(account).addEntries(e.getValue(), merged);
        ServiceLocator.getUrlCategoryStore(account).removeEntries(e.getKey());
        report.addReason(
          String.format("%d entries merged from \"%s\"", 
            merged.size(), getCategoryName(account, e.getKey())));
        entries.add(report);
      }
    });

    return entries;
  }
  
  // ---------------------------------------------------------------------------

  public static void switchToV8() {

    // Same configuration steps as switchToV9 but with the v8 download paths, and no restore point
    // or account conversion.
    if (logging.getInstance().perrReady()) {
      logging.getInstance()
          .perr(JOB_NAME, "setV8", "SWITCH TO V8");
    }

    final pluginCfgData cfgData = new pluginCfgData();

    cfgData.addListFileToClasspathSet("true");
    cfgData.useOnlyPositiveSet("false");
    cfgData.listFilenameSet(utilProductPaths.createPluginPath("data"
        + utilProductPaths.getFileSeparator() + "data.war"));
    cfgData.pluginClassNameSet("wc.utils.list.nativeListPluginV7");
    cfgData.pluginSet(new nativeListPluginV7());
    // Only the remote URL, FTP path and asia URL differ between the three switch methods.
    cfgData.remoteUrlSet("https://downloads.vendor.example/release/filterlist/v8/standard/list.war");
    cfgData.remoteFtpSet("/release/filterlist/v8/standard/");
    cfgData.orderSet("0");
    cfgData.disabledSet("false");
    cfgData.useListCacheSet("false");
    cfgData.embeddedUrlCheckingSet(false);
    cfgData.asiaRemoteUrlSet("https://downloads.vendor.example/release/filterlist/v8/asia/list.war");

    // Clearing, creating the repair file and registering follow the same order as in switchToV9.
    PluginRegistry.getInstance().clearPlugins();
    try {
      new File(nativeListPluginV7.REPAIR_FILE).createNewFile();
    } catch (IOException ex) {
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(JOB_NAME, "setV8",
            "Exception switching list versions: " + ex.getMessage());
      }
    }

    PluginRegistry.getInstance().registerPlugin(cfgData);
  }

  // ---------------------------------------------------------------------------

  public static void switchToV7() {

    // Same steps as switchToV8 but with the v7 download paths, and no account conversion.
    if (logging.getInstance().perrReady()) {
      logging.getInstance()
          .perr(JOB_NAME, "setV7", "SWITCH TO V7");
    }

    final pluginCfgData cfgData = new pluginCfgData();

    cfgData.addListFileToClasspathSet("true");
    cfgData.useOnlyPositiveSet("false");
    cfgData.listFilenameSet(utilProductPaths.createPluginPath("data"
        + utilProductPaths.getFileSeparator() + "data.war"));
    cfgData.pluginClassNameSet("wc.utils.list.nativeListPluginV7");
    cfgData.pluginSet(new nativeListPluginV7());
    cfgData.remoteUrlSet("https://downloads.vendor.example/release/filterlist/v7/standard/list.war");
    cfgData.remoteFtpSet("/release/filterlist/v7/standard/");
    cfgData.orderSet("0");
    cfgData.disabledSet("false");
    cfgData.useListCacheSet("false");
    cfgData.embeddedUrlCheckingSet(false);
    cfgData.asiaRemoteUrlSet("https://downloads.vendor.example/release/filterlist/v7/asia/list.war");

    // The registry is left empty between clearPlugins and registerPlugin; an IOException from
    // creating the repair file is logged and does not stop the registration.
    PluginRegistry.getInstance().clearPlugins();
    try {
      new File(nativeListPluginV7.REPAIR_FILE).createNewFile();
    } catch (IOException ex) {
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perr(JOB_NAME, "setV7",
            "Exception switching list versions: " + ex.getMessage());
      }
    }

    PluginRegistry.getInstance().registerPlugin(cfgData);
  }
  
}
