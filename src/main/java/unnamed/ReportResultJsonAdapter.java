/*
 * Converts report job results to and from JSON with the keys status, reportTime, filenames, values
 * and downloadOnly. fromJson always yields a plain ReportJobResultsImpl. fromJsonWithContext reads
 * the same fields and, when a uuid is present, wraps the result in an ObservedConfig backed by the
 * given storage manager. toJsonAt also writes reportConfigUuid and createDateTime, but only for an
 * ObservedConfig whose job is a DelegatingConfigNode. fromJsonAt and toJson delegate to these
 * methods.
 */
package unnamed;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportResultJsonAdapter implements JsonSerializer2<ReportJobResults> {

  private static final String SERIALIZATION_NAME = "ReportJobResultsSerialization";
  
  public ReportResultJsonAdapter() {
  }

  public ReportJobResults fromJsonWithContext(JSONObject obj, ReportStorageManager mgr) throws JSONException {
    ReportJobResults res = new ReportJobResultsImpl(null);
    // status and reportTime are required; reportTime is stored as the record count.
    res.setStatus(ReportJobResults.JobStatus.valueOf(obj.getString("status")));
    res.setRecordCount(obj.getLong("reportTime"));
    if (obj.has("downloadOnly")) {
      res.setSaved(obj.getBoolean("downloadOnly"));
    }
    
    if (obj.has("filenames")) {
      JSONObject filenames = obj.getJSONObject("filenames");
      Iterator it = filenames.keys();
      while (it.hasNext()) {
        // org.json key iterators are untyped here, so each key is cast to String.
        String key = (String) it.next();
        res.putResult(key, new ReportJobResults.ResultValue(filenames.getString(key)));
      }
    }

    if (obj.has("values")) {
      JSONObject values = obj.getJSONObject("values");
      Iterator it = values.keys();
      while (it.hasNext()) {
        String key = (String) it.next();
        res.getMetadata().put(key, values.getString(key));
      }
    }

    if (obj.has("uuid")) {
      // with a UUID, wrap the result as an ObservedConfig
      res = new ObservedConfig(obj.getString("uuid"), res, mgr);
      if (obj.has("reportConfigUuid")) {
        // The job is replaced by a node that wraps an empty ProfileRecord and carries the config
        // uuid as its tag; toJsonAt writes that tag back as reportConfigUuid.
        DelegatingConfigNode tag = new DelegatingConfigNode(new ProfileRecord());
        tag.setTag(obj.getString("reportConfigUuid"));
        res.setJob(tag);
      }
      // The cast holds because res was reassigned to an ObservedConfig just above.
      if (obj.has("createDateTime")) {
        ((ObservedConfig) res).setTimestamp(obj.getLong("createDateTime"));
      }
    }
    
    return res;
  }

  
  @Override
  public ReportJobResults fromJson(JSONObject obj) throws JSONException {
    ReportJobResults res = new ReportJobResultsImpl(null);
    res.setStatus(ReportJobResults.JobStatus.valueOf(obj.getString("status")));
    res.setRecordCount(obj.getLong("reportTime"));
    
    if (obj.has("filenames")) {
      JSONObject filenames = obj.getJSONObject("filenames");
      Iterator it = filenames.keys();
      while (it.hasNext()) {
        String key = (String) it.next();
        res.putResult(key, new ReportJobResults.ResultValue(filenames.getString(key)));
      }
    }

    if (obj.has("values")) {
      JSONObject values = obj.getJSONObject("values");
      Iterator it = values.keys();
      while (it.hasNext()) {
        String key = (String) it.next();
        res.getMetadata().put(key, values.getString(key));
      }
    }

    if (obj.has("downloadOnly")) {
      res.setSaved(obj.getBoolean("downloadOnly"));
    }
    
    return res;
  }
  

  @Override
  public JSONObject toJson(ReportJobResults results) throws JSONException {
    // The timestamp 1 has no effect because toJsonAt does not read it.
    return toJsonAt(results, 1);
  }


  @Override
  public ReportJobResults fromJsonAt(JSONObject object, long timestamp) throws JSONException {
    return fromJson(object);
  }


  @Override
  public JSONObject toJsonAt(ReportJobResults results, long localTime) throws JSONException {
    JSONObject obj = new JSONObject();
    obj.put("status", results.getStatus().name());
    obj.put("filenames", results.getResultValues());
    obj.put("values", results.getMetadata());
    obj.put("reportTime", results.getRecordCount());
    obj.put("downloadOnly", results.isSaved());
    // Both checks must pass. An ObservedConfig whose job was never replaced by a tag node gets
    // neither extra key.
    if (results instanceof ObservedConfig && results.getJob() instanceof DelegatingConfigNode) {
      obj.put("reportConfigUuid", ((DelegatingConfigNode)results.getJob()).getTag());
      obj.put("createDateTime", ((ObservedConfig)results).getTimestamp());
    }
    return obj;
  }

}
