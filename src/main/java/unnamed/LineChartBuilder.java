package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * A line chart: one line a series over the keys of all series (hours or days); a series without a
 * value for a key is drawn at 0 there.
 */
public class LineChartBuilder extends ReportBuilder {

    public LineChartBuilder(String chartType) throws JSONException {
        super(chartType);
    }

    @Override
    public void populateData(int valueMultiple) throws JSONException {
        super.populateData(valueMultiple);

        Set<String> allKeys = new LinkedHashSet<>();
        chartElements.forEach(e -> allKeys.addAll(e.getKeys()));
        List<String> keys = new ArrayList<>(allKeys);
        boolean numeric = keys.stream().allMatch(k -> k.matches("-?\\d+"));
        keys.sort(numeric ? Comparator.comparingLong(Long::parseLong) : Comparator.naturalOrder());
        setXAxis(new ArrayList<>(keys));

        for (ChartElement element : chartElements) {
            ArrayList<Number> values = new ArrayList<>(keys.size());
            for (String key : keys) {
                Long value = element.getValue(key);
                values.add(value == null ? 0L : value);
                yMaxBase = Math.max(yMaxBase, value == null ? 0L : value);
            }
            elements.put(lineSeries(element.getTitle(), element.getSubtitle(), values));
        }
        if (chartElements.isEmpty()) {
            elements.put(lineSeries("", "", new ArrayList<>()));
        }
    }
}
