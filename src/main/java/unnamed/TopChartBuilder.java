package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A top chart: the keys of the first series as bars (or pie slices), ordered by value. Clicking a
 * bar opens the drill-down report when the builder has a drill-down callback.
 */
public class TopChartBuilder extends ReportBuilder {

    private boolean labelMode = false;

    public TopChartBuilder(String chartType) throws JSONException {
        super(chartType);
    }

    /**
     * True draws the chart as a pie.
     */
    public void setLabelMode(boolean labelMode) {
        this.labelMode = labelMode;
    }

    /**
     * True charts this server's data only, without the array's secondaries.
     */
    public void setSkipSecondaries(boolean skip) {
        setUseLocalData(skip);
    }

    @Override
    public void populateData(int valueMultiple) throws JSONException {
        super.populateData(valueMultiple);

        ChartElement element = chartElements.isEmpty() ? new ChartElement(0) : chartElements.get(0);
        List<String> keys = element.getKeys();
        Comparator<String> byValue = Comparator.comparingLong(k -> element.getValue(k));
        keys.sort("asc".equalsIgnoreCase(sortOrder) ? byValue : byValue.reversed());

        JSONArray values = new JSONArray();
        ArrayList<String> labels = new ArrayList<>(keys.size());
        for (String key : keys) {
            long value = element.getValue(key);
            JSONObject point = new JSONObject();
            point.put("top", value);
            point.put("label", key);
            point.put("tip", key + ": " + value);
            if (!element.getColor(key).isEmpty()) {
                point.put("colour", element.getColor(key));
            }
            if (drilldownType.isDrilldown()) {
                point.put("on-click", drilldownType.buildDrilldownUrl(key, timeRange.getStart(), timeRange.getStop()));
            }
            values.put(point);
            labels.add(key);
            yMaxBase = Math.max(yMaxBase, value);
        }
        setXAxis(labels);
        elements.put(labelMode ? pieSeries(element.getTitle(), values) : barSeries(element.getSubtitle(), values));
    }
}
