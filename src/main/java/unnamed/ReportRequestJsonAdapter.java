/*
 * Converts report requests to and from the JSON form used for request settings, and builds summary
 * JSON for finished report results. fromJson reads most keys with strict getters, so a missing one
 * throws JSONException. Optional keys are companyId, reportTemplate, classificationPolicyName and
 * the list keys. toJsonAt writes the same keys and adds displayData, plus users and groups
 * resolved to display names through the account's directory tree. Both directions check the
 * customer's anonymous-ID setting through the shared context. toResultJson combines a job result
 * with its request to make one row of a result listing.
 */
package unnamed;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.config.adapter.common.reporttemplates.entity.ReportTemplate;
import wc.jetty.jal.cloud.Configs;

public class ReportRequestJsonAdapter  implements JsonSerializer2<ReportRequest> {

  private static String SERIALIZATION_NAME = "ReportRequestSerialization";
  /**
   * The device context scopes both the customer data lookup and the account service used to
   * resolve names.
   */
  private DeviceAddress context;
  
  public ReportRequestJsonAdapter(DeviceAddress context) {
    this.context = context;
  }
  
  /**
   * Reads a customer-scoped flag, with false passed as the fallback value.
   */
  private boolean isAnonymousIdsEnabled() {
    return ServiceLocator.getDataBooleanOr(context, ServiceLocator.DataScope.CUSTOMER_DATA, "KV_ANONYMOUS_IDS_ENABLED", false);
  }
  
  @Override
  public ReportRequest fromJson(JSONObject obj) throws JSONException {
    ReportRequest req = new ReportRequest();
    // Enum fields are read by constant name, while reportType is read as an int to match the
    // ordinal that toJsonAt writes.
    req.setRequestType(ReportRequest.RequestType.valueOf(obj.getString("requestType")));
    req.setReportType(obj.getInt("reportType"));
    req.setReportDelivery(ReportRequest.ReportDelivery.valueOf(obj.getString("reportDelivery")));
    req.setServerAlias(obj.getString("serverAliasName"));
    req.setRequestIdentity(obj.getString("identity"));
    req.setIdentityEmail(obj.getString("identityEmailAddress"));
    req.setOtherEmail(obj.getString("otherEmailAddress"));
    req.setIdentitySaveDirectory(obj.getString("identitySaveDirectory"));
    req.setLogConfiguration(obj.getString("logfileConfiguration"));
    req.setStartTime(obj.getLong("startDateTime"));
    req.setEndTime(obj.getLong("stopDateTime"));
    req.setFrequency(obj.getString("frequency"));
    if (obj.has("companyId")) { 
      // The companyId key holds the timezone; toJsonAt writes getTimezone back under the same key.
      req.setTimezone(obj.getString("companyId"));
    }
    req.setFrequency(obj.getString("frequency"));
    req.setTimeframeFilter(obj.getString("timeframeFilter"));
    // timeframeFilterHour is paired with the row limit in both directions.
    req.setRowLimit(obj.getInt("timeframeFilterHour"));
    req.setInteractive(obj.getBoolean("interactiveReport"));
    req.setIdType(ReportRequest.IdType.valueOf(obj.getString("idType")));
    // Anonymous IDs stay off unless the customer flag is on, whatever the JSON says; toJsonAt uses
    // the same gate.
    req.setAnonymousIds(isAnonymousIdsEnabled() && obj.getBoolean("anonymousIds"));
    req.setIncludeKeystrokeSearches(obj.getBoolean("includeKeystrokeSearches"));
    req.setVisitsOnlyFlag(obj.getBoolean("visitsForThisReport"));
    req.setReportTitle(obj.getString("reportFilename"));
    req.setFormat(ReportRequest.ReportFormat.valueOf(obj.getString("deliveryFormat")));
    // An absent template becomes -1, and toJsonAt writes -1 for an empty template id, so the
    // sentinel round-trips.
    req.setTemplateId(obj.optLong("reportTemplate", -1L));
    if (obj.has("classificationPolicyName")) {
      req.setNotes(obj.getString("classificationPolicyName"));
    }
    req.setUrlStyle(ReportRequest.UrlStyle.valueOf(obj.getString("typeofurls")));

    // The single-string form takes precedence over the array. "all" in any letter case means no
    // filter, so no segments are set. Example: ["all","lan"] gives {"lan"}, and ["ALL"] leaves the
    // segments unset.
    if (obj.has("networksegment")) {
      String segmentFilter = obj.optString("networksegment", "all");
      if (!"all".equalsIgnoreCase(segmentFilter)) {
        req.setNetworkSegments(Set.of(segmentFilter));
      }
    } else if (obj.has("networksegments")) {
      JSONArray segmentFilter = obj.getJSONArray("networksegments");
      Set<String> segments = new HashSet<>();
      for (int i = 0; i < segmentFilter.length(); i++) {
        if (!"all".equalsIgnoreCase(segmentFilter.getString(i))) {
          segments.add(segmentFilter.getString(i));
        }
      }
      if (!segments.isEmpty()) {
        req.setNetworkSegments(segments);
      }
    }
    
    if (obj.has("categories")) {
      JSONArray categories = obj.getJSONArray("categories");
      Set<String> cats = new HashSet<>();
      for (int i = 0; i < categories.length(); i++) {
        cats.add(categories.getString(i));
      }
      // An empty array leaves the categories unset rather than setting an empty set.
      if (!cats.isEmpty()) {
        req.setCategories(cats);
      }
    }

    if (obj.has("urls")) {
      JSONArray urls = obj.getJSONArray("urls");
      List<String> urlList = new ArrayList<String>();
      for (int i = 0; i < urls.length(); i++) {
        urlList.add(urls.getString(i));
      }
      req.setUrlsFromList(urlList);
    }
    
    if (obj.has("groups")) {
      JSONArray groups = obj.getJSONArray("groups");
      for (int i = 0; i < groups.length(); i++) {
        // Entries may be plain strings or objects with a uid. The uid is turned into a string, so
        // the numeric uid that toJsonAt writes comes back as, for example, "42".
        JSONObject group = groups.optJSONObject(i);
        if (group == null) {
          req.addGroup(groups.getString(i));
        } else {
          req.addGroup(String.valueOf(group.get("uid")));
        }
      }
    }

    // users takes precedence over ids. Each user object must have a name, which is the form
    // toJsonAt writes.
    if (obj.has("users")) {
      JSONArray users = obj.getJSONArray("users");
      for (int i = 0; i < users.length(); i++) {
        JSONObject user = users.getJSONObject(i);
        req.addId(user.getString("name"));
      }
    } else if (obj.has("ids")) {
      JSONArray ids = obj.getJSONArray("ids");
      for (int i = 0; i < ids.length(); i++) {
        req.addId(ids.getString(i));
      }
    }

    if (obj.has("reports")) {
      JSONArray rows = obj.getJSONArray("reports");
      for (int i = 0; i < rows.length(); i++) {
        req.addRow(rows.getString(i));
      }
    }
    return req;
  }
  
  
  @Override
   public JSONObject toJson(ReportRequest entity) throws JSONException {
    // The timestamp 1 has no effect because toJsonAt does not read it.
    return toJsonAt(entity, 1);
  }

  @Override
  public ReportRequest fromJsonAt(JSONObject object, long timestamp) throws JSONException {
    throw new UnsupportedOperationException("Not supported yet.");
  }


  @Override
  public JSONObject toJsonAt(ReportRequest request, long timestamp) throws JSONException {
    JSONObject jObj = new JSONObject();
    // A null request yields an empty object, not an exception.
    if (request == null) {
      return jObj;
    }
    jObj.put("requestType", request.getRequestType().name());
    // The report type is written as its ordinal, so reordering the enum changes how stored
    // requests are read.
    jObj.put("reportType", request.getReportType().ordinal());
    jObj.put("reportDelivery", request.getReportDelivery().name());
    jObj.put("serverAliasName", request.getServerAlias());
    jObj.put("identity", request.getRequestIdentity());
    jObj.put("identityEmailAddress", request.getIdentityEmail());
    jObj.put("otherEmailAddress", request.getOtherEmail());
    jObj.put("identitySaveDirectory", request.getIdentitySaveDirectory());
    jObj.put("logfileConfiguration", request.getLogConfiguration());
    // The segments are written as a collection, which fromJson reads through the networksegments
    // array branch.
    jObj.put("networksegments", request.getNetworkSegments());
    jObj.put("frequency", request.getFrequency());
    jObj.put("startDateTime", request.getStartTime());
    jObj.put("stopDateTime", request.getEndTime());
    jObj.put("companyId", request.getTimezone());
    jObj.put("timeframeFilter", request.getTimeframeFilter());
    jObj.put("timeframeFilterHour", request.getRowLimit());
    jObj.put("interactiveReport", request.isInteractive());
    jObj.put("idType", request.getIdType().name());
    jObj.put("anonymousIds", isAnonymousIdsEnabled() && request.isAnonymousIds());
    jObj.put("includeKeystrokeSearches", request.isIncludeKeystrokeSearches());
    jObj.put("visitsForThisReport", request.isVisitsOnly());
    jObj.put("reportFilename", request.getReportTitle());
    jObj.put("deliveryFormat", request.getFormat().name());
    jObj.put("reportTemplate", request.getTemplateId().orElse(Long.valueOf(-1L)));
    jObj.put("classificationPolicyName", request.getNotes());
    jObj.put("typeofurls", request.getUrlStyle().name());
    jObj.put("categories", request.getSelectedCategories());
    jObj.put("urls", request.getSelectedUrls());
    
    AccountService session = ServiceLocator.getAccountService(this.context);
    GaiDirectInterfaceWrapper tree = new GaiDirectInterfaceWrapper(session);
    
    JSONObject displayData = new JSONObject();
    // displayData is only built when there is at least one user or group, which is why the
    // first-element lookups below cannot index an empty array. Each shown value is the first
    // element in the collection's iteration order.
    if (!request.getRecipients().getGroupIds().isEmpty() || !request.getRecipients().getUsers().isEmpty()) {
      if (!request.getSelectedCategories().isEmpty()) {
        displayData.put("category", request.getSelectedCategories().toArray()[0].toString());
      }
      if (request.getRecipients().getUsers().isEmpty()) {
        displayData.put("user", "All IDs");
      } else {
        displayData.put("user", request.getRecipients().getUsers().toArray()[0].toString());
      }
      if (request.getRecipients().getGroupIds().isEmpty()) {
        // With users but no groups, the group shown is the parent of the first user's directory
        // node. If that user is not found, the ungrouped name is used.
        GaiUser node = tree.findNode(request.getRecipients().getUsers().toArray()[0].toString());
        displayData.put("group", node != null ? tree.getNameByUid(node.getParentUid()) : GaiDirectInterfaceWrapper.getUngroupedName());
      } else {
        displayData.put("group", tree.getNameByUid(request.getRecipients().getGroupIds().toArray(new Long[0])[0].longValue()));
      }
    }
    jObj.put("displayData", displayData);
    
    JSONArray users = new JSONArray();
    int idx = 0;
    for (String userId : request.getIds()) {
      JSONObject user = new JSONObject();
      GaiUser node = tree.findNode(userId);
      // IDs that are not in the directory are listed with "-" as the full name.
      user.put("fullname", node == null ? "-" : node.getFullname());
      user.put("name", userId);
      users.put(idx++, user);
    }
    jObj.put("users", users);
    
    JSONArray groups = new JSONArray();
    idx = 0;
    for (String groupStr : request.getGroups()) {
      // Group strings must be numeric; Long.valueOf throws NumberFormatException otherwise.
      Long groupId = Long.valueOf(groupStr);
      JSONObject group = new JSONObject();
      group.put("name", tree.getNameByUid(groupId));
      group.put("uid", groupId);
      groups.put(idx++, group);
    }
    jObj.put("groups", groups);
    
    jObj.put("reports", request.getRows());
    return jObj;
  }

  
  
  /**
   * The report id comes from a DelegatingConfigNode's tag when the job is one, and otherwise from
   * the job label. The result id comes from the ObservedConfig name or the NotifyingConfigStore
   * version, with the job label as the fallback.
   */
  public JSONObject toResultJson(ReportJobResults res, ReportRequest req, ZoneId reportTimezone) throws JSONException {
    JSONObject jObj = new JSONObject();
    if (res.getJob() instanceof DelegatingConfigNode) {
      jObj.put("reportId", ((DelegatingConfigNode)res.getJob()).getTag());
    } else {
      jObj.put("reportId", res.getJob().getLabel());
    }
    if (res instanceof ObservedConfig) {
      jObj.put("resultId", ((ObservedConfig) res).getName());
    } else if (res instanceof NotifyingConfigStore) {
      jObj.put("resultId", ((NotifyingConfigStore) res).getVersion());
    } else {
      jObj.put("resultId", res.getJob().getLabel());
    }
    jObj.put("ident", res.getJob().getId());
    
    // For template reports, the template is looked up among the requester's account templates. If
    // it is not found, a fixed text and a notfound flag are written so the row can still be
    // listed.
    if (req.getReportType() == ReportType.REPORT_TEMPLATE && req.getTemplateId().isPresent()) {
      jObj.put("reporttemplateid", req.getTemplateId().get());
      Optional<ReportTemplate> templateOpt = ServiceLocator.getReportTemplatesByAccount(req.getRequestIdentity()).findById(req.getTemplateId().get());
      if (templateOpt.isPresent()) {
        jObj.put("reportType", templateOpt.get().getName());
      } else {
        // not found
        jObj.put("reportType", "Report Template Not Found!");
        jObj.put("notfound", true);
      }
    } else {
      jObj.put("reportType", req.getReportType().getEnglishName());
    }
    jObj.put("reporttypeid", req.getReportType().ordinal());
    if (res.getJob().hasOwner()) {
      jObj.put("name", res.getJob().getOwner().getAlias());
    }

    long runtime = res.getRecordCount();
    // A record count of -1 falls back to the request's generated time. The chosen value is used
    // both as runtime and as the time that is formatted.
    if (runtime == -1) {
      runtime = req.getGeneratedTime();
    }
    
    jObj.put("runtime", runtime);
    if (res.getStatus().isSuccess()) {
      jObj.put("date", Configs.formatReportDateTime(runtime, reportTimezone));
    } else {
      // For an unsuccessful job, the date field holds the status instead of a formatted time.
      jObj.put("date", res.getStatus());
    }
    
    if (res.getJob().hasOwner()) {
      jObj.put("name", res.getJob().getOwner().getAlias());
    }
    jObj.put("downloadonly", res.isSaved());
    return jObj;
  }
  
}
