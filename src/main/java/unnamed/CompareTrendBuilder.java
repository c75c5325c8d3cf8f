/*
 * Builds a comparison chart that plots the selected timeframe and its comparison period as two
 * line series over shared x-axis labels. setStartAndStopTimes must run first to fill the ranges
 * from the named timeframe. buildData then writes the comparison-period labels. For each range in
 * turn, it points timeRange at that range, rebuilds the label keys and extraParam, runs the
 * inherited build and converts the newest chart element into a line series.
 */
package unnamed;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;

import wc.utils.timeframes.Timeframe;

public class CompareTrendBuilder extends ReportBuilder {
  private static final String CHART_NAME = "chartsBuilderTrendCompare";
  public ArrayList<String> labels = new ArrayList<>();
  public Number defaultValue = 0L;
  public TimeRange currentRange = new TimeRange(0, 0, ZoneId.systemDefault());
  public TimeRange compareRange = new TimeRange(0, 0, ZoneId.systemDefault());

  public CompareTrendBuilder() throws JSONException {
    super();
  }

  public CompareTrendBuilder(String timeframeName) throws JSONException {
    super(timeframeName);
  }

  @Override
  public void setStartAndStopTimes(final ZoneId defaultZone) {
    Optional<Timeframe> tf = new SystemTimeframes().findByName(timeframe);

    // An unknown timeframe gives an empty range for the current period and leaves compareRange at
    // its prior value.
    if (!tf.isPresent()) {
      timeRange = new TimeRange(0L, 0L, ZoneId.systemDefault());
    }
    else {
      Timeframe.Bounds timeFrame = tf.get().getBounds(defaultZone);

      timeRange = new TimeRange(Timeframe.toMillis(timeFrame.getStart()), Timeframe.toMillis(timeFrame.getStop()), ZoneId.systemDefault());
      compareRange = new TimeRange(Timeframe.toMillis(timeFrame.getCompareStart()), Timeframe.toMillis(timeFrame.getCompareEnd()), ZoneId.systemDefault());
    }

    // Kept aside because buildData reassigns timeRange while looping, and the x axis is later
    // drawn from this range.
    currentRange = timeRange;
  }

  @Override
  public void buildData(int pollingInterval) throws JSONException {
    int other = 0;

    addCompareCategories();

    for (final TimeRange range : Arrays.asList(timeRange, compareRange)) {
      timeRange = range;

      buildLabels(timeRange);

      super.buildData(labels.size());

      ChartElement reportSeries = chartElements.get(chartElements.size() - 1);
      String title = json.getJSONObject("x_legend").getString("text");
      String color = null;
      ArrayList<Number> values = new ArrayList<>(labels.size());

      reportSeries.setTitle(title);

      // A subtitle on the element serves as its colour. Otherwise the next palette colour is
      // taken, so with no subtitles the current range gets index 0 and the compare range index 1.
      color = reportSeries.getSubtitle() != null ? reportSeries.getSubtitle() : ChartSettings.getInstance().getColor(other++);

      // We can either get the one value, or the values as a group.
      ReportGroup group = reportSeries.getGroup("-1");

      yMaxBase = Math.max(yMaxBase.longValue(), reportSeries.getMaxValue().longValue());
      minValue = Math.min(minValue.longValue(), reportSeries.getMinValue().longValue());

      // Each label uses its own group, else the '-1' group. With neither, or with an empty group,
      // defaultValue is plotted, so every series gets exactly one value per label.
      for (String key : labels) {
        ReportGroup localGroup = reportSeries.getGroup(key);

        if (localGroup == null) {
          localGroup = group;
        }

        if (localGroup == null || localGroup.getValues().isEmpty()) {
          values.add(defaultValue);
        }
        else {
          Number value = localGroup.getValues().get(0);

          values.add(value);

          // Pick last color used in group
          if (localGroup.getColour(value) != null) {
            color = localGroup.getColour(value);
          }
        }
      }

      elements.put(lineSeries(reportSeries.getTitle(), color, values));
    }

    // Rebuilding from currentRange also resets labels and extraParam to the current period, since
    // the loop ended on the compare range.
    setXAxis(buildLabels(currentRange));
    setTitle(json.getJSONObject("title").getString("text"));
  }

  private void addCompareCategories() {
    ArrayList<String> compareLabels = buildLabels(compareRange);
    JSONArray compareCategories = new JSONArray();

    compareLabels.stream().forEach((label) -> compareCategories.put(label));

    json.put("comparecategories", compareCategories);
  }

  public ArrayList<String> buildLabels(final TimeRange range) throws JSONException {
    ArrayList<String> displayLabels = new ArrayList<>();
    long start = range.getStartMillis();
    long end = range.getStopMillis();
    DateTimeFormatter formatter;
    DateTimeFormatter displayFormat;

    labels.clear();

    // Build x-axis labels
    if ((end - start) > ReportConstants.DAY_GROUPING_THRESHOLD) {
      if (DbManager.getInstance().getDefaultConfig().getType().equals("sqlserver")) {
        extraParam = "CAST( " + chartType + ".dateTime AS date)";
      }
      else {
        extraParam = "DATE( " + chartType + ".dateTime )";
      }

      // Longer spans get one label per day
      formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH);
      displayFormat = DateTimeFormatter.ofPattern(ChartSettings.getInstance().getDateFormat(), Locale.ENGLISH);

      ZonedDateTime timeSlot = range.getStart();
      do {
        labels.add(timeSlot.format(formatter));
        displayLabels.add(timeSlot.format(displayFormat));
        timeSlot = timeSlot.plusDays(1);
      }
      while (timeSlot.isBefore(range.getStop()));
    }
    else {
      // Shorter spans get one label per hour
      extraParam = chartType + ".dateTime";
      formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
      displayFormat = DateTimeFormatter.ofPattern(ChartSettings.getInstance().getHourFormat(), Locale.ENGLISH);

      ZonedDateTime timeSlot = range.getStart();
      // The do-while always emits at least one label and excludes the stop instant: a start of
      // 00:00 and a stop of 03:00 yield 00:00, 01:00 and 02:00.
      do {
        // Hourly keys carry a trailing '.0' after the seconds, while display labels use the
        // configured hour format.
        labels.add(timeSlot.format(formatter) + ".0");
        displayLabels.add(timeSlot.format(displayFormat));
        timeSlot = timeSlot.plusHours(1);
      }
      while (timeSlot.isBefore(range.getStop()));
    }

    return displayLabels;
  }
}
