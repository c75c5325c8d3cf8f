/*
 * Builds a CPU trend chart from the default resource monitor's recent samples, plotting this
 * process's usage beside total system usage in percent. buildTimeLabels spreads one x-axis label
 * per history slot, starting at the first sample's timestamp and stepping by the sample interval.
 * populateData keys both series' points the same way, then sets the spline flag, title and y
 * legend.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import wc.utils.logging.logging;

public class CpuTrendBuilder extends ChartBuilderTrend {
  private WcProcessInfo sampler;
  private static final String CHART_NAME = "chartsBuilderTrendCpuUsage";
  private int minutes;

  public CpuTrendBuilder() throws JSONException {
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

    // Labels cover the full history size even when fewer samples are held yet, and start at now
    // when there are none.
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
    List<WcProcessInfo.SystemCpuSample> systemSamples = sampler.getSystemSamples();
    int sampleSize = usageSamples.size();
    ChartElement series = new ChartElement(sampleSize);

    series.setTitle("CPU Usage");
    series.setSubtitle("#2233bb");

    Date endDate = null;
    Date date = usageSamples.isEmpty() ? new Date() : usageSamples.get(0).getTimestamp();

    for (WcProcessInfo.ProcessUsageSample sample : usageSamples) {
      endDate = endDate == null ? date : endDate;

      // The usage is multiplied by 100 and truncated, so 0.257 is plotted as 25.
      series.addValue(Long.toString(date.getTime()), Long.valueOf(Double.valueOf(sample.getCpuUsage() * 100.0).longValue()), "#2233bb", "?");
      date.setTime(date.getTime() + sampler.getSampleIntervalMs());
    }

    series.sortKeys();
    chartElements.add(series);

    series = new ChartElement(sampleSize);

    series.setTitle("Total CPU Usage");
    series.setSubtitle("#bb3322");

    // The system series is timed from the first process sample, not from the system samples, so
    // both series share one time base.
    date = usageSamples.isEmpty() ? new Date() : usageSamples.get(0).getTimestamp();

    for (WcProcessInfo.SystemCpuSample sample : systemSamples) {
      series.addValue(Long.toString(date.getTime()), Long.valueOf(Double.valueOf(sample.getCpuUsage() * 100.0).longValue()), "#bb3322", "?");
      date.setTime(date.getTime() + sampler.getSampleIntervalMs());
    }

    series.sortKeys();
    chartElements.add(series);

    // A JSON failure here is logged only when logging is ready, and the series already added stay
    // in chartElements.
    try {
      json.put("spline_chart", true);
      setTitle("CPU Usage - Last " + minutes + " Minutes");
      setYLegend("Percent");
    } catch (JSONException ex) {
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perrStackTrace("chartsBuilderTrendCpuUsage", "populateData", ex);
      }
    }
  }

  @Override
  public void finish() throws JSONException {
    // Nothing to do here
  }
}
