/*
 * Builds a throughput trend chart for the last given number of minutes, with an optional bandwidth
 * limit drawn alongside. Callers register series through addSeries. buildTimeLabels lays out
 * pointCount epoch-millisecond labels 4000 ms apart, starting from the earliest first sample.
 * populateData turns each series into a chart element, then writes the limit details, spline flag,
 * title and y legend into the shared json.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wc.proxy.throttle.throttlePolicy;
import wc.utils.logging.logging;

public class BandwidthTrendBuilder extends ChartBuilderTrend {
  private final int pointCount;
  private final int minutes;
  private static final String CHART_NAME = "chartsBuilderTrendBandwidth";
  private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss");
  private final throttlePolicy policy;
  private final int limit;

  private final SeriesMap<String, List<ThroughputMeter>> series;

  public BandwidthTrendBuilder(int minutes, int pointCount, throttlePolicy policy, int limit) throws JSONException {
    this.pointCount = pointCount;
    this.minutes = minutes;
    this.series = new SeriesMap<>();
    this.dbCalls = null;
    this.policy = policy;
    this.limit = limit;
  }

  public void addSeries(String name, List<ThroughputMeter> series) {
    this.series.put(name, series);
  }

  /**
   * Starts from the current time and moves back to any series' first end time that is earlier, so
   * empty series are ignored and a time later than now is never returned.
   */
  private Date earliestDate() {
    Date date = new Date();

    for (List<ThroughputMeter> meters : this.series.values()) {
      if (!meters.isEmpty() && meters.get(0).getEndTime().before(date)) {
        date = meters.get(0).getEndTime();
      }
    }

    return date;
  }

  @Override
  public void buildTimeLabels() throws JSONException {
    Date date = earliestDate();

    ArrayList<String> colTimes = new ArrayList<>(pointCount);

    for (int i = 0; i < pointCount; ++i) {
      this.timeLabels.add(Long.toString(date.getTime()));
      colTimes.add(Long.toString(date.getTime()));
      // With pointCount 3 and a start of t, the labels are t, t+4000 and t+8000.
      date.setTime(date.getTime() + 4000);
    }

    this.setXAxis(colTimes);
  }

  @Override
  public void populateData(int tableCount) {
    // Leave 25% headroom above the limit
    yMaxOverride = (long) limit;
    // The cast truncates: a limit of 800 gives 800 + 200 = 1000, a limit of 10 gives 10 + 2 = 12,
    // and a limit of 0 stays 0.
    yMaxOverride += (long) (yMaxOverride * 0.25);

    for (String key : series.keySet()) {
      chartElements.add(buildSeries(series.get(key), key));
    }

    JSONObject limitObject = new JSONObject();
    // 'next' is written only for a positive limit, while 'current' and 'name' depend only on a
    // policy being set, so the policies object may be empty.
    if (limit > 0) {
      try {
        limitObject.put("next", limit);
      } catch (JSONException e) {
        if (AppLogger.getInstance().isEnabled()) {
          AppLogger.getInstance().error(CHART_NAME, "populateData", String.format("ERROR: Unable to set next limit %d. %s", limit, e.toString()));
        }
      }
    }

    if (policy != null) {
      Integer threshold = policy.getThreshold();

      try {
        limitObject.put("current", threshold);
        limitObject.put("name", policy.getName());
      } catch (JSONException e) {
        if (AppLogger.getInstance().isEnabled()) {
          AppLogger.getInstance().error(CHART_NAME, "populateData", String.format("ERROR: Unable to set current limit %d. %s", threshold, e.toString()));
        }
      }
    }

    try {
      json.put("policies", limitObject);
      json.put("spline_chart", true);
      setTitle("Current Bandwidth Usage - Last " + minutes + " Minutes");
      setYLegend("KBps");
    } catch (JSONException ex) {
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perrStackTrace("chartsBuilderTrendBandwidth", "populateData", ex);
      }
    }
  }

  /**
   * Points start at the first meter's end time and advance 4000 ms per meter, whatever the meters'
   * own times are. Each rate is truncated to a whole number, so 12.9 becomes 12, and an empty list
   * yields an element with no values.
   */
  private ChartElement buildSeries(List<ThroughputMeter> meters, String key) {
    int metersSize = meters.size();
    ChartElement reportSeries = new ChartElement(metersSize);

    reportSeries.setTitle(key);
    reportSeries.setSubtitle("#2233bb");

    Date endDate = null;
    Date date = meters.isEmpty() ? new Date() : meters.get(0).getEndTime();

    for (ThroughputMeter meter : meters) {
      endDate = endDate == null ? date : endDate;

      reportSeries.addValue(Long.toString(date.getTime()), Long.valueOf(Double.valueOf(meter.getRate()).longValue()), "#112233", "?");
      date.setTime(date.getTime() + 4000);
    }

    reportSeries.sortKeys();

    return reportSeries;
  }

  @Override
  public void finish() throws JSONException {
    // Nothing to do here
  }
}
