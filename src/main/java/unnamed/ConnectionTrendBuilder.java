/*
 * Builds the JSON for a connection-count chart over a fixed span, bucketing timestamped values by
 * hour or by day. The constructor picks the bucket unit and truncates both ends to it, and
 * addSeries buckets each series' values into a multimap. toJsonString walks every slot from the
 * start bucket through the end bucket, sums each series per slot, and emits the legend, categories
 * and data.
 */
package unnamed;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionTrendBuilder {
  private static final String CHART_NAME = "chartsBuilderTrendConnection";
  private static final long TWO_DAYS_MILLIS = 1000L * 60L * 60L * 24L * 2L;
  private final SeriesMap<String, Multimap<LocalDateTime, Long>> seriesByName;
  private final ChronoUnit unit;
  private final LocalDateTime startTime;
  private final LocalDateTime endTime;

  public ConnectionTrendBuilder(final long startMillis, final long endMillis) {
    seriesByName = new SeriesMap<>();
    // Hourly buckets for spans under two days, daily otherwise
    unit = ((endMillis - startMillis) < TWO_DAYS_MILLIS) ? ChronoUnit.HOURS : ChronoUnit.DAYS;
    startTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(startMillis), ZoneId.systemDefault()).truncatedTo(unit);
    endTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(endMillis), ZoneId.systemDefault()).truncatedTo(unit);
  }

  public void addSeries(final String title, final List<TimestampOffset> offsets) {
    Multimap<LocalDateTime, Long> multimap = HashMultimap.create();

    // HashMultimap keeps one copy of an identical key and value pair, so two equal offsets in the
    // same bucket are counted once.
    offsets.stream()
        .forEach((offset) -> multimap.put(LocalDateTime.ofInstant(offset.getInstant(), ZoneId.systemDefault()).truncatedTo(unit), offset.getOffset()));

    seriesByName.put(title, multimap);
  }

  private List<LocalDateTime> buildTimeSlots() {
    List<LocalDateTime> timeSlots = new ArrayList<>();
    LocalDateTime curr = startTime.truncatedTo(unit);
    // Going one unit past the truncated end makes the end bucket inclusive: from 10:00 to 12:30 by
    // hours gives 10:00, 11:00 and 12:00.
    LocalDateTime last = endTime.truncatedTo(unit).plus(1, unit);

    do {
      timeSlots.add(curr.truncatedTo(unit));
      curr = curr.plus(1, unit);
    }
    while (curr.isBefore(last));

    return timeSlots;
  }

  private String buildLegend() {
    // Hourly charts add the hour and AM/PM marker to both legend dates.
    DateTimeFormatter format = DateTimeFormatter.ofPattern(new StringBuilder("MMM dd, yyyy").append(unit == ChronoUnit.HOURS ? " h a" : "").toString());

    return String.format("%s - %s", startTime.format(format), endTime.format(format));
  }

  private JSONArray buildCategories(List<LocalDateTime> timeSlots) throws JSONException {
    JSONArray categoriesArray = new JSONArray();
    DateTimeFormatter format = DateTimeFormatter.ofPattern(new StringBuilder("MMM dd").append(unit == ChronoUnit.HOURS ? ", h a" : "").toString());

    timeSlots.forEach((time) -> categoriesArray.put(time.format(format)));

    return categoriesArray;
  }

  public String toJsonString() throws JSONException {
    JSONObject obj = new JSONObject();

    obj.put("xlegend", buildLegend());
    obj.put("ylegend", "Total Connections");

    List<LocalDateTime> timeSlots = buildTimeSlots();

    obj.put("categories", buildCategories(timeSlots));

    JSONArray array = new JSONArray();

    obj.put("data", array);

    seriesByName.entrySet().forEach((entry) -> {
      JSONObject dataObj = new JSONObject();

      dataObj.put("name", entry.getKey());

      JSONArray dataArray = new JSONArray();

      timeSlots.forEach((slot) -> {
        JSONObject valueObj = new JSONObject();
        // A slot with no entries returns an empty collection, so its sum is 0 rather than missing.
        Collection<Long> data = entry.getValue().get(slot);
        long sum = 0;

        for (Long aLong : data) {
          sum += aLong;
        }

        valueObj.put("y", sum);
        dataArray.put(valueObj);
      });

      dataObj.put("data", dataArray);
      array.put(dataObj);
    });

    obj.put("success", true);

    return obj.toString();
  }

  public ChronoUnit getUnit() {
    return unit;
  }
}
