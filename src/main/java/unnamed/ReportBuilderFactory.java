package unnamed;

import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import wc.utils.database.dbCall;

/**
 * Builds the dashboard charts from the console's request values: "timeoption" (a time frame
 * name, or "customtimeframe" with "timestart" and "timestop" as yyyy-MM-dd HH:mm:ss), "metric"
 * (default hits), "groupby" and "timezone".
 */
public final class ReportBuilderFactory {

    private static final String SUMMARY_TABLE = "SummaryTotals";

    private ReportBuilderFactory() {
    }

    private static <T extends ReportBuilder> T setUp(T builder, Map<String, String> params, String title) throws JSONException {
        builder.enableDashboard();
        builder.setTimeframe(params.getOrDefault("timeoption", "customtimeframe"));
        builder.setStartDate(params.get("timestart"));
        builder.setStopDate(params.get("timestop"));
        builder.setMetric(params.getOrDefault("metric", "hits"));
        builder.setGroupBy(params.get("groupby"));
        if (params.containsKey("timezone")) {
            builder.setZone(ZoneId.of(params.get("timezone")));
        }
        builder.setTitle(title);
        return builder;
    }

    private static ReportBuilder top(Map<String, String> params, List<dbCall> calls, String title,
            ReportBuilder.AuthContextMode drilldown) throws JSONException {
        TopChartBuilder builder = setUp(new TopChartBuilder(SUMMARY_TABLE), params, title);
        calls.forEach(builder::addCall);
        builder.setDrilldownType(drilldown);
        return builder;
    }

    public static ReportBuilder topUsers(Map<String, String> params, List<dbCall> calls) throws JSONException {
        return top(params, calls, "Top Users", ReportBuilder.AuthContextMode.USER);
    }

    public static ReportBuilder topGroups(Map<String, String> params, List<dbCall> calls) throws JSONException {
        return top(params, calls, "Top Groups", ReportBuilder.AuthContextMode.NONE);
    }

    public static ReportBuilder topCategories(Map<String, String> params, List<dbCall> calls) throws JSONException {
        return top(params, calls, "Top Categories", ReportBuilder.AuthContextMode.CATEGORY);
    }

    /**
     * Classifications are drawn as a pie.
     */
    public static ReportBuilder topClassifications(Map<String, String> params, List<dbCall> calls) throws JSONException {
        TopChartBuilder builder = (TopChartBuilder) top(params, calls, "Top Classifications", ReportBuilder.AuthContextMode.NONE);
        builder.setLabelMode(true);
        return builder;
    }

    public static ReportBuilder topSites(Map<String, String> params, List<dbCall> calls) throws JSONException {
        return top(params, calls, "Top Sites", ReportBuilder.AuthContextMode.NONE);
    }

    /**
     * The bandwidth of the open connections, counted in memory rather than queried.
     */
    public static ReportBuilder topBandwidth(Map<String, String> params, DbQuerySource connections) throws JSONException {
        TopChartBuilder builder = setUp(new TopChartBuilder(SUMMARY_TABLE), params, "Top Bandwidth");
        builder.addSource(connections);
        return builder;
    }

    public static ReportBuilder trend(Map<String, String> params, List<dbCall> calls, String title) throws JSONException {
        return trendNamed(params, calls, title, SUMMARY_TABLE);
    }

    public static ReportBuilder trendNamed(Map<String, String> params, List<dbCall> calls, String title, String table) throws JSONException {
        LineChartBuilder builder = setUp(new LineChartBuilder(table), params, title);
        calls.forEach(builder::addCall);
        return builder;
    }

    /**
     * Each call counts the hits expression at the same position instead of the metric.
     */
    public static ReportBuilder trendHits(Map<String, String> params, List<dbCall> calls, List<String> hitColumns, String title) throws JSONException {
        return trendHitsNamed(params, calls, hitColumns, title, SUMMARY_TABLE);
    }

    public static ReportBuilder trendHitsNamed(Map<String, String> params, List<dbCall> calls, List<String> hitColumns, String title, String table) throws JSONException {
        ReportBuilder builder = trendNamed(params, calls, title, table);
        hitColumns.forEach(builder::addColumnName);
        return builder;
    }
}
