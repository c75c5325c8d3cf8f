/*
 * Turns a ChartConfig into a ReportBuilder. The chart type picks a line builder or a top builder,
 * and each non-null setting in the config is copied onto that builder. Each configured series then
 * becomes a dbCall added to the builder. A series whose query cannot be created or filled is
 * logged and skipped, so the returned builder can hold fewer calls than the config has series.
 */
package unnamed;

import java.sql.SQLException;

import org.json.JSONException;

import wc.utils.database.dbCall;
import wc.utils.logging.logging;

public final class ChartBuilderFactory {
    private static final String factoryName = "chartsBuilderFactory";
    /**
     * Passes "SummaryTotals" as the builder name.
     */
    public static ReportBuilder createDefaultBuilder(ChartConfig builderSettings) throws JSONException {
        return createBuilder(builderSettings, "SummaryTotals");
    }

    public static ReportBuilder createBuilder(ChartConfig builderSettings, String name) throws JSONException {
        String methodName = "createBuilder";

        ReportBuilder builder = null;
        String displayType = builderSettings.getChartType();
        // Every chart type other than "line" (in any case) gets a TopChartBuilder, "pie" included.
        // getChartType must not return null, because equalsIgnoreCase is called on its result.
        if (displayType.equalsIgnoreCase("line")) {
            builder = new LineChartBuilder(name);
        } else {
            builder = new TopChartBuilder(name);
            if (displayType.equalsIgnoreCase("pie"))
                ((TopChartBuilder)builder).setLabelMode( true);
            // Only the top builder reacts to isShowTitle: showing the title makes it skip
            // secondaries. A line builder ignores that flag.
            if (builderSettings.isShowTitle()) {
                ((TopChartBuilder)builder).setSkipSecondaries(true);
            }
        }

        if (builderSettings.isShowLegend()) {
            builder.showLegend();
        }

        // get optional settings if they were specified
        if (builderSettings.getOptions() != null) {
            builder.setOptions(builderSettings.getOptions());
        }
        // or we can explicitly set the axis labels
        if (builderSettings.getXAxisLabel() != null) builder.setXLegend(builderSettings.getXAxisLabel());
        // Each setter runs only for a non-null value, so anything left null keeps the builder's
        // own setting. These labels are applied after setOptions has run.
        if (builderSettings.getYAxisLabel() != null) builder.setYLegend(builderSettings.getYAxisLabel());
        if (builderSettings.getDataSource() != null) builder.setMetric(builderSettings.getDataSource());
        if (builderSettings.getGroupBy() != null) builder.setGroupBy(builderSettings.getGroupBy());
        if (builderSettings.getDateRange() != null) builder.setTimeframe(builderSettings.getDateRange());
        if (builderSettings.getSortOrder() != null) builder.setSortOrder(builderSettings.getSortOrder());
        if (builderSettings.getLegendPosition() != null) builder.setLegendPosition(builderSettings.getLegendPosition());

        // getSeries must not be null; an empty list yields a builder with no calls.
        for (ChartSeries chartSeries : builderSettings.getSeries()) {
            dbCall query;
            try {
                query = new dbCall(chartSeries.getSqlFile());
                // Parameters are added to the query in the same order as the series lists them.
                for (Object param : chartSeries.getParameters()) {
                    query.add(param);
                }

                if (chartSeries.getKey() != null) {
                    query.keySet(chartSeries.getKey());
                }
                if (chartSeries.getColour() != null) {
                    query.colorSet(chartSeries.getColour());
                }
                builder.addCall(query);
            } catch (SQLException e) {
                // The failure is logged only when perr is ready, and the loop goes on to the next
                // series.
                if (logging.getInstance().perrReady()) logging.getInstance().perr(factoryName, methodName,"ERROR: Cannot add query \""
                        + chartSeries.getSqlFile() + "\". " + e + ")");
                if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(factoryName, methodName,e);
            }
        }

        return builder;
    }
}
