/*
 * Converts a ScheduleItem to and from JSON with the keys name, whentorun, reportId, reportUuid,
 * hr, day and month. For the MANUALLY frequency, the hour, weekday and day-of-month keys are
 * neither read nor written. The timestamped variants ignore the timestamp and delegate.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportScheduleJsonAdapter implements JsonSerializer2<ScheduleItem> {

  @Override
  public ScheduleItem fromJson(JSONObject obj) throws JSONException {
    ScheduleItem schedule = new ScheduleItem();
    if (obj.has("name")) {
      schedule.setAlias(obj.getString("name"));
    }
    if (obj.has("whentorun")) {
      // The value is upper-cased before the enum lookup, so lower-case input matches the constant
      // names.
      schedule.setFrequency(ScheduleItem.Frequency.valueOf(obj.getString("whentorun").toUpperCase()));
    }
    // When whentorun is absent, this test uses whatever frequency a new ScheduleItem starts with.
    if (schedule.getFrequency() != ScheduleItem.Frequency.MANUALLY) {
      if (obj.has("hr")) {
        schedule.setHour(obj.getInt("hr"));
      }
      if (obj.has("day")) {
        schedule.setWeekday(obj.getString("day"));
      }
      if (obj.has("month")) {
        schedule.setDayOfMonth(obj.getInt("month"));
      }
    }
    if (obj.has("reportId")) {
      // On input, reportId fills the description. On output, reportId comes from the linked
      // report's timestamp instead.
      schedule.setDescription(obj.getString("reportId"));
    }
    if (obj.has("reportUuid")) {
      schedule.setReportUrl(obj.getString("reportUuid"));
    }
    return schedule;
  }

  @Override
  public JSONObject toJson(ScheduleItem schedule) throws JSONException {
    JSONObject jObj = new JSONObject();
    jObj.put("name", schedule.getAlias());
    jObj.put("whentorun", schedule.getFrequency());
    // This dereferences getReport(), so a schedule with no report throws NullPointerException
    // here.
    jObj.put("reportId", schedule.getReport().getReportTimestamp());
    jObj.put("reportUuid", schedule.getReportUrl());
    if (schedule.getFrequency() != ScheduleItem.Frequency.MANUALLY) {

      jObj.put("hr", schedule.getHour());
      jObj.put("day", schedule.getWeekday());
      jObj.put("month", schedule.getDayOfMonth());
    }
    return jObj;
  }


  @Override
  public ScheduleItem fromJsonAt(JSONObject object, long timestamp) throws JSONException {
    return fromJson(object);
  }


  @Override
  public JSONObject toJsonAt(ScheduleItem schedule, long timestamp) throws JSONException {
    return toJson(schedule);
  }
}
