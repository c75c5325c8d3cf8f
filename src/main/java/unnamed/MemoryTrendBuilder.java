/*
 * Builds a memory trend chart from the default resource monitor, plotting this process's memory in
 * megabytes and, when known, the system's total physical memory as a flat line. Time labels span
 * the full history at the sample interval from the first sample's timestamp, and data points are
 * keyed the same way.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import wc.utils.logging.logging;

public class MemoryTrendBuilder extends ChartBuilderTrend {
  private WcProcessInfo sampler;
  private static final String CHART_NAME = "chartsBuilderTrendMemUsage";
  private int minutes;

  public MemoryTrendBuilder() throws JSONException {
    this.sampler = ResourceMonitors.getDefault();
    // Total sampled time in milliseconds divided by one minute, where the integer division
    // truncates. 100 samples at 5000 ms gives 500000 / 60000 = 8 minutes.
    this.minutes = (int) ((sampler.getHistorySize() * sampler.getSampleIntervalMs()) / 60000L);
    this.dbCalls = null;
  }

  @Override
  public void buildTimeLabels() throws JSONException {
    List<WcProcessInfo.ProcessUsageSample> usageSamples = sampler.getProcessSamples();
    Date date = usageSamples.isEmpty() ? new Date() : usageSamples.get(0).getTimestamp();

    ArrayList<String> colTimes = new ArrayList<>(sampler.getHistorySize());

    // Labels cover every history slot even when fewer samples exist, and start at now when there
    // are none.
    for (int i = 0; i < sampler.getHistorySize(); ++i) {
      this.timeLabels.add(Long.toString(date.getTime()));
      colTimes.add(Long.toString(date.getTime()));
      date.setTime(date.getTime() + sampler.getSampleIntervalMs());
    }

    this.setXAxis(colTimes);
  }

  @Override
  public void populateData(int tableCount) {
    List<WcProcessInfo.ProcessUsageSample> usageSamples = sampler.getProcessSamples();
    int sampleSize = usageSamples.size();
    ChartElement series = new ChartElement(sampleSize);

    series.setTitle("Memory Usage");
    series.setSubtitle("#2233bb");

    Date endDate = null;
    Date startDate = usageSamples.isEmpty() ? new Date() : usageSamples.get(0).getTimestamp();
    Date date = startDate;

    for (WcProcessInfo.ProcessUsageSample sample : usageSamples) {
      endDate = endDate == null ? date : endDate;

      // Bytes become whole megabytes by truncation: 1572864 bytes is 1.5 MB, plotted as 1.
      series.addValue(Long.toString(date.getTime()), Long.valueOf(Double.valueOf(sample.getMemoryUsage() / 1024.0 / 1024.0).longValue()), "#2233bb", "?");
      date.setTime(date.getTime() + sampler.getSampleIntervalMs());
    }

    series.sortKeys();
    chartElements.add(series);

    // Converted to megabytes the same way, and a result of 0 skips the total-memory series.
    long totalMemory = (long) ((sampler.getSystemPhysicalMemory() / 1024.0 / 1024.0));

    if (totalMemory > 0L) {
      series = new ChartElement(sampleSize);
      series.setTitle("Total Physical Memory");
      series.setSubtitle("#bb3322");

      date = usageSamples.isEmpty() ? new Date() : usageSamples.get(0).getTimestamp();

      for (int i = 0; i < 100; ++i) {
        // Every point carries the same total, which draws a constant reference line.
        series.addValue(Long.toString(date.getTime()), totalMemory, "#bb3322", "?");
        date.setTime(date.getTime() + sampler.getSampleIntervalMs());
      }

      chartElements.add(series);
    }

    // On a JSON failure only a log entry is written, and only when logging is ready; series
    // already added remain.
    try {
      json.put("spline_chart", true);
      setTitle("Memory Usage - Last " + minutes + " Minutes");
      setYLegend("MB");
    } catch (JSONException ex) {
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perrStackTrace("chartsBuilderTrendMemUsage", "populateData", ex);
      }
    }
  }

  @Override
  public void finish() throws JSONException {
    // Nothing to do here
  }
}
