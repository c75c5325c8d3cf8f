package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard chart definitions, JSON files such as topUsers.cfg shipped under
 * wc/utils/charts/, each read once.
 */
public final class ChartsManager {

	private static final String FOLDER = "wc/utils/charts/";
	private static final ChartsManager INSTANCE = new ChartsManager();

	private final Map<String, ChartConfig> charts = new ConcurrentHashMap<>();

	private ChartsManager() {
	}

	public static ChartsManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The definition of that file name, or null when there is none or it cannot be read.
	 */
	public ChartConfig getChart(String name) {
		ChartConfig chart = charts.get(name);
		if (chart == null) {
			chart = read(name);
			if (chart != null) {
				charts.put(name, chart);
			}
		}
		return chart;
	}

	private static ChartConfig read(String name) {
		try (InputStream in = ChartsManager.class.getClassLoader().getResourceAsStream(FOLDER + name)) {
			if (in == null) {
				return null;
			}
			JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			ChartConfig chart = new ChartConfig();
			chart.setChartType(json.optString("chartType", chart.getChartType()));
			chart.setShowTitle(json.optBoolean("showTitle", false));
			chart.setShowLegend(json.optBoolean("showLegend", false));
			chart.setOptions(json.optJSONObject("options"));
			chart.setXAxisLabel(json.optString("xAxisLabel", null));
			chart.setYAxisLabel(json.optString("yAxisLabel", null));
			chart.setDataSource(json.optString("dataSource", null));
			chart.setGroupBy(json.optString("groupBy", null));
			chart.setDateRange(json.optString("dateRange", null));
			chart.setSortOrder(json.optString("sortOrder", null));
			chart.setLegendPosition(json.optString("legendPosition", null));
			JSONArray series = json.optJSONArray("series");
			for (int i = 0; series != null && i < series.length(); i++) {
				JSONObject s = series.getJSONObject(i);
				ChartSeries one = new ChartSeries();
				one.setSqlFile(s.getString("sqlFile"));
				one.setKey(s.optString("key", null));
				one.setColour(s.optString("colour", null));
				JSONArray parameters = s.optJSONArray("parameters");
				for (int p = 0; parameters != null && p < parameters.length(); p++) {
					one.getParameters().add(parameters.get(p));
				}
				chart.getSeries().add(one);
			}
			return chart;
		} catch (IOException | JSONException e) {
			return null;
		}
	}
}
