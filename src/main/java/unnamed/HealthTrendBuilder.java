/*
 * Charts recent timing values supplied as a JSON object that holds one array of x/y points per
 * HealthDataEngine window. The x axis comes from the short-term window's x values, and
 * populateData adds one series per window, titled by its average key.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.logging.logging;

public class HealthTrendBuilder extends ChartBuilderTrend {
  private static final String CHART_NAME = "chartsBuilderTrendHealth";
  private JSONObject healthData;
  private int minutes;

  public HealthTrendBuilder(JSONObject healthData, int minutes) throws JSONException {
    this.healthData = healthData;
    this.minutes = minutes;
  }

  @Override
  public void buildTimeLabels() throws JSONException {
    JSONArray columns = healthData.getJSONArray(HealthDataEngine.Window.SHORT_TERM.getJsonKey());
    ArrayList<String> columnTimes = new ArrayList<>(columns.length());

    for (int i = 0; i < columns.length(); ++i) {
      JSONObject column = columns.getJSONObject(i);
      // Each x is stored by its string form in both the shared timeLabels and the axis list.
      this.timeLabels.add(String.valueOf(column.get("x")));
      columnTimes.add(String.valueOf(column.get("x")));
    }

    this.setXAxis(columnTimes);
  }

  @Override
  public void populateData(int tableCount) {
    try {
      // A missing window array or a non-numeric y throws JSONException. That skips the remaining
      // windows along with the spline flag, title and legend, while series added so far stay.
      for (HealthDataEngine.Window window : HealthDataEngine.Window.values()) {
        JSONArray values = healthData.getJSONArray(window.getJsonKey());
        int valuesLength = values.length();
        ChartElement series = new ChartElement(valuesLength);

        series.setTitle(window.getAverageKey());

        for (int i = 0; i < values.length(); ++i) {
          JSONObject value = values.getJSONObject(i);

          series.addValue(String.valueOf(value.get("x")), value.getLong("y"), "#2233bb", "?");
        }

        chartElements.add(series);
      }

      json.put("spline_chart", true);
      setTitle("Current Data Values - Last " + minutes + " Minutes");
      setYLegend("Milliseconds");
    } catch (JSONException ex) {
      if (logging.getInstance().perrReady()) {
        logging.getInstance().perrStackTrace("chartsBuilderTrendHealth", "populateData", ex);
      }
    }
  }

  @Override
  public void finish() throws JSONException {
    // Nothing to do here
  }
}
