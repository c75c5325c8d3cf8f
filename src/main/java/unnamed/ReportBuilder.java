package unnamed;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;
import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.logging.logging;
import wc.utils.timeframes.Timeframe;
import wc.utils.utilBase64;

/**
 * Base class for chart builders, contains the basic core components and functionality
 * used for building a graph (bar graph, stacked bar graph, pie, line, etc).
 *
 */
public class ReportBuilder {

    private static final String CHART_NAME = "chartsBuilderBase";
    public static final String DRILLDOWN_USER_KEY = "topDrilldownToUser";
    public static final String DRILLDOWN_CATEGORY_KEY = "topDrilldownToCategory";

    /**
     * Each non-NONE mode names the report a drill-down opens and the request key the clicked name
     * is sent under.
     */
    public static enum AuthContextMode implements ReportBuilderCallback {
        NONE(ReportType.SITE_ANALYSIS, ""),
        USER(ReportType.USER_AUDIT_DETAIL, "ids"),
        CATEGORY(ReportType.CATEGORY_AUDIT_DETAIL, "catnames");

        private int reportTypeId;
        private String extraKey;

        AuthContextMode(ReportType drillDownReport, String extraKey) {
            // The id sent is the ReportType ordinal, so reordering ReportType's constants changes
            // the report type every drill-down URL asks for.
            reportTypeId = drillDownReport.ordinal();
            this.extraKey = extraKey;
        }

        public String buildDrilldownUrl(String name, ZonedDateTime startDate, ZonedDateTime endDate) {
            String ret = "";
            if (isDrilldown()) {
                try {
                    JSONObject drilldown = buildRequest(reportTypeId, startDate, endDate);
                    // The name is always sent as a one-element array under the mode's key.
                    putArray(drilldown, extraKey, name);
                    // Returns "" for NONE and when the JSON cannot be built.
                    ret = utilBase64.base64EncodeUrl(drilldown.toString());
                }
                catch (JSONException je) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(CHART_NAME, "buildFunction", "ERROR: Building drilldown function. " + je);
                    }
                }
            }
            return ret;
        }

        public boolean isDrilldown() {
            // This relies on NONE being declared first. Reordering the constants changes which
            // mode counts as non-drilldown.
            return ordinal() != 0;
        }

        private JSONObject buildRequest(int rTypeId, ZonedDateTime startDate, ZonedDateTime endDate) throws JSONException {
            JSONObject result = new JSONObject();
            result.put("reporttypeid", rTypeId);
            result.put("timeframe", "customtimeframe");
            // No Locale is given, so the month abbreviation follows the JVM default locale.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy");
            //Calculate the stop date
            ZonedDateTime stopDate = endDate.plusHours(1);
            result.put("startdate", startDate.format(formatter));
            result.put("starthr", startDate.getHour());
            // The stop is one hour after endDate, and only date and hour are sent. An endDate at
            // 23:30 gives the next day with stophr 0.
            result.put("stopdate", stopDate.format(formatter));
            result.put("stophr", stopDate.getHour());
            return result;
        }

        private void putArray(JSONObject parent, String key, Object value) throws JSONException {
            JSONArray tempArray = new JSONArray();
            tempArray.put(value);
            parent.put(key, tempArray);
        }
    }

    /**
     * Container class for holding the parsed date bounds, caching
     * the {@link ZonedDateTime} instances built from the millisecond values
     */
    protected static class TimeRange {
        private final ZonedDateTime start;
        private final ZonedDateTime stop;
        private final long startMillis;
        private final long stopMillis;

        /**
         * No order between start and stop is enforced. Both are converted once, in the given zone.
         */
        public TimeRange(long startMillis, long stopMillis, ZoneId zone) {
            this.startMillis = startMillis;
            this.stopMillis = stopMillis;
            this.start = Instant.ofEpochMilli(this.startMillis).atZone(zone);
            this.stop = Instant.ofEpochMilli(this.stopMillis).atZone(zone);
        }

        public ZonedDateTime getStart() {
            return start;
        }

        public ZonedDateTime getStop() {
            return stop;
        }

        public long getStartMillis() {
            return startMillis;
        }

        public long getStopMillis() {
            return stopMillis;
        }

        /**
         * Format the start time in yyyy-MM-dd HH:mm:ss
         */
        public String formatStart() {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            return this.start.format(formatter);
        }

        /**
         * Format the stop time in yyyy-MM-dd HH:mm:ss
         */
        public String formatStop() {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            return this.stop.format(formatter);
        }
    }

    /**
     * Container class used to indicate the type of axis scale to apply
     * when building the chart.
     * This class specifies both a human-readable label and the divisor
     * to apply to the data to convert to the desired scale.
     */
    private static class AxisScale {
        /**
         * A divisor of 0 or less means the values are left unscaled.
         */
        private final String label;
        private final int divisor;

        public AxisScale(String label, int divisor) {
            this.label = label;
            this.divisor = divisor;
        }
    }

    public boolean dashboard = false;

    /**
     * Base JSON object container
     */
    public JSONObject json;

    /**
     * Array of formatting objects for the individual elements
     * i.e. chart lines, bars, wedges
     */
    public JSONArray elements;

    /**
     * Collection of time range values that can be used for
     * other processes.
     */
    public TimeRange timeRange;

    /**
     * String representation of the start date
     * The expected date format is yyyy-MM-dd HH:mm:ss
     */
    public String startDate;

    /**
     * String representation of the stop date
     * The expected date format is yyyy-MM-dd HH:mm:ss
     */
    public String stopDate;

    /**
     * User-friendly name of the time-block used for graph
     * This timeframe will be used to determine the appropriate format
     * to be used for the graph legend
     */
    public String timeframe;

    /**
     * User-friendly representation of the metric being graphed
     */
    public String metric;

    /**
     * String version of group-by for the graph
     */
    public String groupBy;
    /**
     * Every tip name used by stacked bars; buildResponse pads each bar with the names it lacks.
     */
    public HashSet<String> allTipNames = new HashSet<String>();

    /**
     * Collection of value containers used with database queries
     * The individual {@link dbCall} instances will each be issued against
     * the database and the results processed into a {@link ChartElement}
     * container to represent the individual data elements
     */
    public ArrayList<dbCall> dbCalls;

    /**
     * Collection of {@link ChartElement ChartElement objects}
     */
    public final ArrayList<ChartElement> chartElements;

    /**
     * Collection of {@link DbQuerySource DbQuerySource objects}
     */
    public ArrayList<DbQuerySource> dataSources;

    /**
     * Baseline minimum value for the y-axis
     * By default, this value is set to zero, the graphs are used to represent
     * quantities or counts so negative numbers are not relevant
     */
    public Long minValue;

    /**
     * Baseline max value for the y-axis
     * By default, this value is set to 4
     */
    public Long yMaxBase;

    /**
     * Optional parameter that will be passed to the {@link dbCall} instances
     * during data collection
     */
    public String extraParam = null;

    /**
     * Controls whether the graph can be drilled down from this graph
     */
    public ReportBuilderCallback drilldownType = AuthContextMode.NONE;

    /**
     * Indicates whether the data should be collected locally
     */
    public boolean useLocalData = false;

    /**
     * Optional override for the default calculated upper bound for the y-axis
     *
     * If set to null, this value will be ignored
     */
    public Long yMaxOverride = null;

    /**
     * The database configuration that will be used to
     * collect the data for the elements
     */
    private DbConfig dataProvider;

    /**
     * The name of the chart type
     */
    public final String chartType;

    private ZoneId zone;

    /**
     * Collection of {@code String} values representing the set of
     * column names to use for this type of graph
     *
     * If empty, the metric name will be used as defined in {@link #setMetric}
     */
    private ArrayList<String> columnNames;

    /**
     * Default constructor
     *
     * This method simply invokes the single argument constructor
     * with the "SummaryTotals" chart type.
     *
     * @see ReportBuilder#ReportBuilder(String)
     */
    public ReportBuilder() throws JSONException {
        this("SummaryTotals");
    }

    /**
     * Primary constructor
     *
     * The individual chart type values represent the type of graph that
     * will be represented by these post-processing rules
     *
     * @param chartType the type of chart to create
     *
     * @throws JSONException if there are problems building the initial
     * JSON styling objects
     */
    public ReportBuilder(String chartType) throws JSONException {
        this.dataProvider = DbManager.getInstance().getDefaultConfig();
        this.zone = ZoneId.systemDefault();
        this.columnNames = new ArrayList<>(2);
        this.json = new JSONObject();
        this.elements = new JSONArray();
        this.dbCalls = new ArrayList<>();
        this.dataSources = new ArrayList<>();
        this.chartElements = new ArrayList<>();
        this.minValue = 0L;
        this.yMaxBase = 4L;
        // Placeholder epoch range until setStartAndStopTimes replaces it.
        this.timeRange = new TimeRange(0, 0, zone);
        this.chartType = chartType;
        // The same elements array is stored, so later additions to elements appear in json.
        this.json.put("elements", elements);
        this.json.put("bg_colour", ChartStyle.getInstance().getValue("background"));
        
        // tooltipElements Section
        JSONObject tooltipElements = new JSONObject();
        tooltipElements.put("background", ChartStyle.getInstance().getValue("tooltipbackground"));
        tooltipElements.put("colour", ChartStyle.getInstance().getValue("tooltipcolor"));
        tooltipElements.put("stroke", ChartStyle.getInstance().getTooltipStroke());
        tooltipElements.put("shadow", ChartStyle.getInstance().isTooltipShadow());
        tooltipElements.put("title", ChartStyle.getInstance().getValue("tooltiptitle"));
        tooltipElements.put("body", ChartStyle.getInstance().getValue("tooltipbody"));
        this.json.put("tooltip", tooltipElements);
    }

    public void addMenu(Map<String, String> optionValues) throws JSONException {
        JSONObject menu = new JSONObject();
        menu.put("colour", ChartStyle.getInstance().getValue("tooltipcolor"));
        menu.put("outline_colour", "#000000");

        JSONArray menuValues = new JSONArray();
        for(Map.Entry<String,String> entry: optionValues.entrySet()) {
            JSONObject value = new JSONObject();
            value.put("type", "text");
            value.put("text", entry.getKey());
            value.put("javascript-function", entry.getValue());
            menuValues.put(value);
        }
        menu.put("values", menuValues);
        json.put("menu", menu);
    }

    /**
     * Attempts to set the title property on the created JSON payload
     * This method will attempt to use dashboard styling if the flag
     * has been flagged as true, otherwise the configuration will use
     * the normal general styling.
     *
     * @param title the title of the chart
     *
     * @throws JSONException if there are problems settting the title object
     */
    public void setTitle(String title) throws JSONException {
        // The style key is "title", or "titledashboard" when dashboard is set.
        String titleStyle = ChartStyle.getInstance().getValue("title" + (dashboard ? "dashboard" : ""));
        putTextElement("title", title, titleStyle);
    }

    /**
     * Attempts to set the legend that refers to the timeframe being represented by the graph
     * For short ranges spanning more than one day, or custom timeframes, the legend
     * shows both the start and the stop time; otherwise only the start is formatted.
     * Longer ranges always show both the start and the stop time.
     */
    public void setTimeframeLegend() throws JSONException {
        String legend = "";
        String legendBolderString = "";
        String separator = "";
        DateTimeFormatter boldFormatter = DateTimeFormatter.ofPattern(ChartStyle.getInstance().getLegendDateFormat(), Locale.ENGLISH);

        long startMillis = timeRange.startMillis;
        long endMillis = timeRange.stopMillis;
        ZonedDateTime endZonedDateTime = timeRange.getStop();
        // Short ranges show the start date alone unless the range crosses a day or is custom.
        // Longer ranges always show start and stop.
        if((endMillis - startMillis) < DateUtil.MILLIS_PER_DAY) {
            legend = timeRange.start.format(boldFormatter);
            if (DateUtil.dayOf(startMillis) != DateUtil.dayOf(endMillis) || timeframe == null || timeframe.equals("customtimeframe")) {
                // The shown stop is one second after the stored stop, e.g. a stop of 10:59:59
                // displays as 11:00:00.
                endZonedDateTime = endZonedDateTime.plusSeconds(1);
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(ChartStyle.getInstance().getLegendHourFormat(), Locale.ENGLISH);
                legend = timeRange.getStart().format(formatter);
                legendBolderString = " - " + endZonedDateTime.format(formatter);
            }
        } else {
            if (timeframe == null || timeframe.equals("customtimeframe")) {
                endZonedDateTime = endZonedDateTime.plusSeconds(1);
                boldFormatter = DateTimeFormatter.ofPattern(ChartStyle.getInstance().getLegendHourFormat(), Locale.ENGLISH);
            }
            separator = " - ";
            legend = timeRange.getStart().format(boldFormatter);
            legendBolderString = separator + endZonedDateTime.format(boldFormatter);
        }

        setXLegend(legend+legendBolderString);
    }

    public void setXLegend(String text) throws JSONException {
        String style = ChartStyle.getInstance().getValue("xlegend" + (dashboard ? "dashboard" : ""));
        putTextElement("x_legend", text, style);
    }

    public void setYLegend(String text) throws JSONException {
        String style = ChartStyle.getInstance().getValue("ylegend" + (this.dashboard ? "dashboard" : ""));
        putTextElement("y_legend", text, style);
    }

    public void putTextElement(String key, String text, String style) throws JSONException {
        JSONObject element = new JSONObject();
        element.put("text", text);
        element.put("style", style);
        this.json.put(key, element);
    }

    public void setXAxis(ArrayList<String> keys) throws JSONException {
        JSONObject xaxis = new JSONObject();
        xaxis.put("stroke", ChartStyle.getInstance().getXAxisStroke());
        xaxis.put("colour", ChartStyle.getInstance().getValue("xaxiscolor"));
        xaxis.put("grid-colour", ChartStyle.getInstance().getValue("xaxisgridcolor"));

        JSONObject labels = new JSONObject();
        JSONArray xaxisLabels = new JSONArray();
        for (String key : keys) {
            JSONObject label = new JSONObject();
            label.put("text", key);
            xaxisLabels.put(label);
        }
        labels.put("colour", ChartStyle.getInstance().getValue("xaxislabelcolor" + (this.dashboard ? "dashboard" : "")));
        labels.put("size", ChartStyle.getInstance().getXAxisLabelSize(this.dashboard));
        labels.put("rotate", ChartStyle.getInstance().getAxisRotation());
        labels.put("labels", xaxisLabels);

        //If there are more points than the configured label limit, only show every n-th label
        int steps = ChartStyle.getInstance().getMaxLabels(this.dashboard);
        if (keys.size() > steps) {
            // keys.size() / steps is int division, so it is already truncated before Math.round.
            // Example: 50 keys with 20 labels gives stepSize 2 and axis steps 1. 30 keys gives
            // stepSize 1 and axis steps 0. getMaxLabels must be positive here, or a non-empty key
            // list divides by zero.
            int stepSize = Math.round(keys.size() / steps);
            xaxis.put("steps", stepSize/2);
            labels.put("steps", 1);
            labels.put("visible-steps", stepSize);
        }
        xaxis.put("labels", labels);

        this.json.put("x_axis", xaxis);
    }

    /**
     * Attempts to build the data objects and collect the information for the charts
     * This method will also apply a divisor that will be applied to the values when
     * obtaining the results of a database call.
     *
     * @param valueMultiple divisor to apply against every returned data element
     *
     * @throws JSONException if there are problems building the necessary objects
     * to build the chart or apply the necessary rules
     */
    public void populateData(int valueMultiple) throws JSONException {
        String methodName = "populateData";
        ArrayList<dbRecord> data;
        // We will use this if we have complete zero data set
        boolean completeNoDataMessage = false;

        Optional<LongFunction<AxisScale>> axisScaleFunction = Optional.empty();
        //Fetch all of the data
        long dataMax = 0l;
        if(!dbCalls.isEmpty()) {
            // With calls but no provider, this returns before dataSources are read and before any
            // no-data message is set.
            if (this.dataProvider == null) {
                return;
            }

            DbConnection conn = null;
            try {
                conn = this.dataProvider.getConnection();
                int id = 0;
                for (dbCall stmt : this.dbCalls) {
                    // Parameters are added to a new dbCall built from the stored one, so the
                    // objects in dbCalls are not the ones that receive them.
                    stmt = new dbCall(stmt);
                    // Positional order the query relies on: 0 start, 1 stop, 2 metric column, 3
                    // extraParam when set.
                    stmt.add(0, this.timeRange.formatStart());
                    stmt.add(1, this.timeRange.formatStop());
                    // When column names are set, there must be one per call, in call order,
                    // indexed by id. When none are set, metric must be non-null and is lowercased.
                    String metric = this.columnNames.isEmpty() ? this.metric.toLowerCase() : this.columnNames.get(id);
                    if ("timeonline".equalsIgnoreCase(metric)) {
                        metric = "timespentonline";
                        // Each matching call replaces axisScaleFunction, so the last timeonline or
                        // bytes call decides the scale for every series.
                        axisScaleFunction = Optional.of((sum) -> new AxisScale("Hours", 3600));
                    }
                    else if ("bytes".equalsIgnoreCase(metric)) {
                        // The query selects "bytes /1024", so values arrive in KB. Choice is by
                        // the largest value over all series: above 10240000 the scale is GB
                        // (divide by 1024000), above 10240 it is MB (divide by 1024), otherwise
                        // KB. KB has divisor 0, which means values are not normalised. Example: a
                        // max of 20480 KB gives MB, and 20480 becomes 20.
                        axisScaleFunction = Optional.of((sum) -> {
                            AxisScale a = new AxisScale("Bytes (KB)", 0);
                            if(sum > 10240000) {
                                a = new AxisScale("Bytes (GB)", 1024000);
                            }
                            else if (sum > 10240) {
                                a = new AxisScale("Bytes (MB)", 1024);
                            }
                            return a;
                        });
                    }
                    // This check is case-sensitive, unlike the one above. With column names set,
                    // only a lowercase "bytes" gets the /1024 expression.
                    stmt.add(2, metric.equals("bytes") ? "bytes /1024" : metric);
                    if (this.extraParam != null) {
                        stmt.add(3, this.extraParam);
                    }
                    data = new ArrayList<>();

                    //add the data of the secondary arrays to the data array, as we will build one object from the collection
                    if (!useLocalData && array.getInstance().hasSecondaries()) {
                        Map<String, Map<String, Object>> allData = new DashboardCommands().getChartData(array.getInstance().arraysCommGet(), stmt);
                        for (Map.Entry<String, Map<String, Object>> response : allData.entrySet()) {
                            Map<String, Object> hostData = response.getValue();
                            Object dataObj = hostData.get("chartData");
                            if (dataObj != null && dataObj instanceof ArrayList<?>) {
                                String origin = response.getKey();
                                @SuppressWarnings("unchecked")
                                ArrayList<dbRecord> values = (ArrayList<dbRecord>)dataObj;

                                if (logging.getInstance().pdebugReady()) {
                                    logging.getInstance().pdebug(CHART_NAME, methodName, "Response[" + origin + "]: " + values + ")");
                                }

                                for(dbRecord rec: values) {
                                    rec.setValue("SOURCE", origin);
                                    data.add(rec);
                                }
                            }
                        }
                    }

                    String origin = "local";
                    if (!useLocalData) {
                        origin =  array.getInstance().primaryGet().uniqueNameGet();
                    }

                    // Local rows are appended after the secondaries' rows, before sortKeys.
                    for(dbRecord rec: conn.query(stmt)) {
                        rec.setValue("SOURCE", origin);
                        data.add(rec);
                    }

                    //Create a ChartElement object for the data series
                    ChartElement element = new ChartElement(data.size());
                    element.setTitle(stmt.keyGet());
                    if(!stmt.colorGet().equals("")) element.setSubtitle(stmt.colorGet());

                    //Loop through the data collection and add the individual data points
                    for(dbRecord rec: data) {
                        // The flag becomes true as soon as any record arrives from any call or
                        // source. It stays false only when everything returned nothing, and that
                        // case triggers the message at the end.
                        if(!completeNoDataMessage) completeNoDataMessage = true;

                        String thisKey = "" + rec.getValue("X", -1);
                        Number val = rec.getNumberValue("Y");

                        //Records without an X value (-1) get the divisor applied
                        if(thisKey.equals("-1")) {
                            // Only records with no X (key "-1") are divided. Keyed records keep
                            // their raw value. This is long division, so valueMultiple 0 throws
                            // ArithmeticException when such a record exists; toJSON passes 1.
                            val = (val.longValue()/valueMultiple);
                        }

                        element.addValue(""+thisKey, val.longValue(), rec.getValue("COLOR", stmt.colorGet()), rec.getValue("SOURCE", ""));
                        dataMax = Math.max(dataMax, element.getMaxValue());
                    }
                    element.sortKeys();
                    this.chartElements.add(element);
                    if (logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CHART_NAME, methodName, "Statement: " + stmt.formattedStatementGet());
                    if (logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CHART_NAME, methodName, "Elements: " + element.toString());
                    id++;
                }
            }
            catch (SQLException se) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CHART_NAME, methodName, "ERROR: Could not collect element data points for (" + se + ")");
                }
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(CHART_NAME, methodName, se);
                }
            }
            finally {
                if (conn != null) {
                    conn.releaseConnection();
                }
            }
        }

        // Source records are always tagged with the primary's name, even when useLocalData is set,
        // and get no colour.
        for(DbQuerySource source: this.dataSources) {
            data = new ArrayList<>();
            String origin = array.getInstance().primaryGet().uniqueNameGet();
            for(dbRecord rec: source.getRecords()) {
                rec.setValue("SOURCE", origin);
                data.add(rec);
            }

            //Create a ChartElement object for the data series
            ChartElement element = new ChartElement(data.size());

            //Loop through the data collection and add the individual data points
            for(dbRecord rec: data) {
                if(!completeNoDataMessage) completeNoDataMessage = true;

                String thisKey = "" + rec.getValue("X", -1);
                Number val = rec.getNumberValue("Y");

                //Records without an X value (-1) get the divisor applied
                if(thisKey.equals("-1")) {
                    val = (val.longValue()/valueMultiple);
                }

                element.addValue(""+thisKey, val.longValue(), "", rec.getValue("SOURCE", ""));
                dataMax = Math.max(dataMax, element.getMaxValue());
            }
            element.sortKeys();
            this.chartElements.add(element);
            if (logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CHART_NAME, methodName, "Statement: " + source.getSql());
            if (logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CHART_NAME, methodName, "Elements: " + element.toString());
        }

        // The scale is chosen from the max over every series, including dataSources, and it
        // divides all of them.
        if(axisScaleFunction.isPresent()) {
            AxisScale scale = axisScaleFunction.get().apply(dataMax);
            applyYLegend(scale.label);
            if(scale.divisor > 0) {
                this.chartElements.stream().forEach((o) -> {
                    o.normalize(scale.divisor);
                });
            }
        }

        //If no data, just return an empty object with a useful message that's displayed in the subtitle
        if (!completeNoDataMessage) {
            // More than one log to import gives the first message. Zero or one gives the second.
            int count = cfsCfgMaster.xmgr.getLogsToImport("all", this.timeRange.getStartMillis(), this.timeRange.getStopMillis()).size();
            if (count > 1) {
                setErrorMessage("No import data found for the time period.");
            } else {
                setErrorMessage("No log file data for this time period.");
            }
        }
    }

    /**
     * On a dashboard the scale label goes into the title, otherwise into the existing y legend.
     */
    private void applyYLegend(String label) throws JSONException {
        if(this.dashboard) {
            setTitle("Trend - "+label);
        }
        else {
            setYLegendText(label);
        }
    }

    /**
     * The legend reads timeRange and timeframe, so it is built after the data.
     */
    public void buildData(int valueMultiple) throws JSONException {
        this.populateData(valueMultiple);
        this.setTimeframeLegend();
    }

    public void setErrorMessage(String errorMsg) throws JSONException {
        this.json.put("errorMsg", errorMsg);
    }

    private JSONObject buildResponse() throws JSONException {
        JSONObject response = new JSONObject();
        response.put("success", true);
        if (this.json.has("x_legend")) {
            response.put("xlegend", this.json.getJSONObject("x_legend").get("text"));
        }
        if (this.json.has("y_legend")) {
            response.put("ylegend", this.json.getJSONObject("y_legend").get("text"));
        }
        JSONArray categories = new JSONArray();
        JSONArray data = new JSONArray();
        if (this.json.has("errorMsg")) {
            response.put("subtitle", this.json.getString("errorMsg"));
        }
        // Requires setXAxis to have run. Otherwise getJSONObject throws and toJSON returns an
        // empty object.
        JSONArray axesLabels = this.json.getJSONObject("x_axis").getJSONObject("labels").getJSONArray("labels");
        for (int i=0; i < axesLabels.length(); ++i) {
            String text = axesLabels.getJSONObject(i).getString("text");
            // With spline_chart set, every label must parse as a long, or NumberFormatException is
            // thrown.
            categories.put(this.json.has("spline_chart") ? Long.valueOf(Long.parseLong(text)) : text);
        }
        // Requires at least one element with a "values" array. The shape of its first value
        // decides the layout below.
        JSONArray values = this.json.getJSONArray("elements").getJSONObject(0).getJSONArray("values");
        if (values.length() > 0) {
            // An object first value means one series of points. An array means a stacked bar.
            // Anything else means line series.
            boolean hasValue = values.optJSONObject( 0) != null;
            boolean hasArray = values.optJSONArray( 0) != null;

            if (hasValue) {
                for (int i=0; i < values.length(); ++i) {
                    JSONObject valObj = values.optJSONObject( i);
                    JSONObject valueObject = new JSONObject();
                    valueObject.put("y", valObj.get( "top"));
                    // There must be at least as many x-axis labels as values, or categories.get(i)
                    // throws.
                    valueObject.put("name", categories.get(i));
                    if (valObj.has( "on-click")) {
                        valueObject.put("reportparams", valObj.get("on-click"));
                    }
                    if (valObj.has( "colour")) {
                        // Only these three colours get a classification. Others are sent without
                        // one.
                        switch (valObj.getString("colour")) {
                            case "#669933":
                                valueObject.put("classification", "acceptable");
                                break;
                            case "#FF9900":
                                valueObject.put("classification", "unacceptable");
                                break;
                            case "#888888":
                                valueObject.put("classification", "neutral");
                                break;
                        }
                    }
                    data.put(valueObject);
                }
            }
            else if (hasArray) {
                // stacked chart
                response.put("stacked", true);
                ListMultimap<String, Number> map = ArrayListMultimap.create();
                for (int i=0; i < values.length(); ++i) {
                    JSONArray vObject = values.optJSONArray(i);
                    // Every bar must give each stacked series one entry, so names from allTipNames
                    // that this bar lacks are padded with -1 below. This only lines up if
                    // allTipNames holds every tip used and each tip occurs at most once per bar. A
                    // tip that is not in allTipNames is never padded, so its list ends up shorter
                    // than the category list.
                    HashSet<String> tipNames = new HashSet<>(allTipNames.size());
                    tipNames.addAll(allTipNames);
                    for(int v = 0; v < vObject.length(); ++v) {
                        JSONObject obj = vObject.getJSONObject(v);
                        String tipName = obj.getString("tip");
                        tipNames.remove(tipName);
                        map.put(tipName, obj.getDouble("val"));
                    }
                    for(String tip: tipNames) {
                        map.put(tip, -1);
                    }
                }

                // ArrayListMultimap keys its lists with a hash map, so series come out in hash
                // order, not in the order tips first appeared.
                for(String tipName: map.keySet()) {
                    JSONArray set = new JSONArray();
                    List<Number> tipValues = map.get(tipName);
                    for(Number v: tipValues) {
                        // -1 is the padding marker, so any real value whose intValue() is -1 is
                        // also sent as null. That includes -1.5, which truncates toward zero to
                        // -1.
                        if(v.intValue() == -1) {
                            set.put(JSONObject.NULL);
                        }
                        else {
                            set.put(v);
                        }
                    }

                    JSONObject val = new JSONObject();
                    val.put("data", set);
                    val.put("name", tipName);
                    data.put(val);
                }
            }
            else {
                // line chart (multiple series)
                if (this.json.has("policies")) {
                    response.put("policies", this.json.getJSONObject("policies"));
                }

                JSONArray elements = this.json.getJSONArray("elements");
                for (int i=0; i < elements.length(); ++i) {
                    values = elements.getJSONObject( i).getJSONArray("values");
                    JSONObject pointsObject = new JSONObject();
                    JSONArray points = new JSONArray();
                    for (int j=0; j < values.length(); ++j) {
                        JSONObject pointObject = new JSONObject();
                        // Null points stay JSON null so gaps are kept rather than becoming zero.
                        pointObject.put("y", values.isNull(j) ? JSONObject.NULL : values.get( j));
                        points.put(pointObject);
                    }
                    pointsObject.put("name", elements.getJSONObject( i).getString("text"));
                    pointsObject.put("data", points);
                    data.put(pointsObject);
                }
                if (this.json.has("comparecategories")) {
                    response.put("comparecategories", this.json.get("comparecategories"));
                }
            }
        }
        // Spline charts send the categories under "timeframes".
        response.put(this.json.has("spline_chart") ? "timeframes" : "categories", categories);
        response.put("data", data);

        return response;
    }

    /**
     * Converts the {@code ReportBuilder} into a {@link JSONObject} instance
     *
     * @return JSON representation of the {@code ReportBuilder} object
     */
    public JSONObject toJSON() {
        String methodName = "toJSON";
        JSONObject response = new JSONObject();

        try {
            // A preset errorMsg skips all data collection, but buildResponse still needs x_axis
            // and elements.
            if (!this.json.has("errorMsg")) {
                // Compute all the data required for building the chart
                this.setStartAndStopTimes(this.zone);

                // Compute the data and timeframe legend
                this.buildData(1);

                // Apply the y-axis label
                this.setYAxis();
            }

            response = this.buildResponse();

            if(AppLogger.getInstance().isDebugEnabled())
                AppLogger.getInstance().debug(CHART_NAME, methodName, "Chart: " + response.toString());
        }
        catch (JSONException je) {
            je.printStackTrace(System.out);
        }

        // If buildResponse throws, response is still the empty object created above, so callers
        // get {} rather than an exception.
        return response;
    }

    /**
     * Sets the start and stop times for the chart based on the instance's
     * timeframe and date bounds
     */
    public void setStartAndStopTimes(ZoneId zone) {
        String methodName = "setStartAndStopTimes";
        long[] computedBounds = computeTimeRange(this.timeframe, this.startDate, this.stopDate, zone);
        // The bounds are computed in the zone passed in, but the ZonedDateTime fields use the
        // system default zone. The millis do not depend on the zone, but formatStart/formatStop
        // (the SQL parameters) and the legend are rendered in the system default zone.
        this.timeRange = new TimeRange(computedBounds[0], computedBounds[1], ZoneId.systemDefault());
        if (logging.getInstance().pminReady()) logging.getInstance().pmin(CHART_NAME, methodName, "Building chart for: " + this.timeRange.start + " -> " + this.timeRange.stop);
    }

    public static long[] computeTimeRange(String timeframe, String startDate, String stopDate, ZoneId zone) {
        long[] computedBounds = new long[2];
        if (!"customtimeframe".equals(timeframe)) {
            SystemTimeframes timeRangeProvider = new SystemTimeframes();

            Optional<Timeframe> frameData = timeRangeProvider.findByName(timeframe);
            if (!frameData.isPresent()) {
                // An unknown timeframe name yields 0 for both bounds, the epoch.
                computedBounds[0] = 0;
                computedBounds[1] = 0;
            } else {
                Timeframe.Bounds bounds = frameData.get().getBounds(zone);
                computedBounds[0] = Timeframe.toMillis(bounds.getStart());
                computedBounds[1] = Timeframe.toMillis(bounds.getStop());
            }
        } else {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // Both strings must be yyyy-MM-dd HH:mm:ss, or DateTimeParseException is thrown.
            // toJSON does not catch it. The zone is not used in this branch.
            computedBounds[0] = Timeframe.toMillis(LocalDateTime.parse(startDate, formatter));
            computedBounds[1] = Timeframe.toMillis(LocalDateTime.parse(stopDate, formatter));
        }
        return computedBounds;
    }

    public void setYLegendText(String text) throws JSONException {
        // org.json's getJSONObject throws JSONException when the key is absent, so setYLegend must
        // have run first or the exception propagates to the caller.
        JSONObject yLegend = this.json.getJSONObject("y_legend");
        if(yLegend != null) {
            yLegend.put("text", text);
        }
    }

    public void setYAxis() throws JSONException {
        JSONObject yaxis = new JSONObject();
        yaxis.put("stroke", ChartStyle.getInstance().getYAxisStroke());
        yaxis.put("colour", ChartStyle.getInstance().getValue("yaxiscolor"));
        yaxis.put("grid-colour", ChartStyle.getInstance().getValue("yaxisgridcolor"));

        JSONObject labels = new JSONObject();
        labels.put("colour", ChartStyle.getInstance().getValue("yaxislabelcolor" + (this.dashboard ? "dashboard" : "")));
        labels.put("size", ChartStyle.getInstance().getYAxisLabelSize(this.dashboard));
        yaxis.put("labels", labels);

        yaxis.put("min", minValue);

        //By default the y-axis max is 1.25 times the baseline max (for visual spacing)
        Long yMax = Double.valueOf(yMaxBase*1.25).longValue();
        //If an override was set and is at least the baseline, use it as the axis max
        if(null!=yMaxOverride && yMaxBase.compareTo(yMaxOverride) <= 0) {
            // Example: with yMaxBase 4, an override of 100 gives max 100, an override of 3 is
            // ignored and the max stays 5.
            yaxis.put("max", yMaxOverride);
        }
        else {
            yaxis.put("max", yMax);
        }

        //The step size is derived from the computed max and the configured label count
        int stepSize = ChartStyle.getInstance().getMaxLabels(this.dashboard);
        // The steps use the computed yMax even when the override sets the max. This is long
        // division: base 4 gives yMax 5, and with 10 labels that gives steps 0. A label count of 0
        // throws ArithmeticException.
        yaxis.put("steps", yMax/stepSize);

        //Set a sensible y-axis legend for the ones known to us
        if("deniedvisits".equalsIgnoreCase(this.metric)) {
            setYLegendText("Denied Visits");
        }
        else if("deniedhits".equalsIgnoreCase(this.metric)) {
            setYLegendText("Denied Hits");
        }
        else if("timeonline".equalsIgnoreCase(this.metric)) {
            setYLegendText("Time Online (Hours)");
        }
        this.json.put("y_axis", yaxis);
    }

    public JSONObject lineSeries(String key, String color, ArrayList<Number> elements) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "line");
        obj.put("halo-size", ChartStyle.getInstance().getLineGraphHaloSize());
        obj.put("width", ChartStyle.getInstance().getLineGraphWidth());
        obj.put("colour", color);
        obj.put("alpha", ChartStyle.getInstance().getLineGraphAlpha());
        obj.put("text", key);

        JSONObject dot = new JSONObject();
        dot.put("type", "dot");
        dot.put("colour", color);
        dot.put("halo-size", ChartStyle.getInstance().getLineGraphDotHaloSize());
        dot.put("dot-style", ChartStyle.getInstance().getLineGraphDotStyle());
        dot.put("dot-size", ChartStyle.getInstance().getLineGraphDotSize());
        dot.put("tip", key + "(#x_label#): #val#");
        obj.put("dot-style", dot);

        obj.put("values", elements);

        return obj;
    }

    public JSONObject barSeries(String key, JSONArray elements) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "bar_filled");
        obj.put("alpha", ChartStyle.getInstance().getBarGraphAlpha());
        obj.put("tip", ChartStyle.getInstance().getValue("bargraphtooltip"));
        // The key is written as the bar colour. The stacked and pie builders do not write the key
        // at all.
        obj.put("colour", key);
        obj.put("values", elements);
        return obj;
    }

    public JSONObject stackedBarSeries(String key, JSONArray elements) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "bar_stack");
        obj.put("alpha", ChartStyle.getInstance().getBarGraphAlpha());
        obj.put("tip", ChartStyle.getInstance().getValue("bargraphtooltipstack"));
        obj.put("values", elements);
        return obj;
    }

    public JSONObject pieSeries(String key, JSONArray elements) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "pie");
        obj.put("alpha", ChartStyle.getInstance().getPieGraphAlpha());
        obj.put("tip", ChartStyle.getInstance().getValue("piegraphtooltip"));
        obj.put("values", elements);
        return obj;
    }

    //------------------------------------------------------------------------------
    //										Dashboard
    //------------------------------------------------------------------------------
    public final void enableDashboard() {
        this.dashboard = true;
    }

    //------------------------------------------------------------------------------
    //										Metric
    //------------------------------------------------------------------------------
    public final void setMetric(String metric) {
        this.metric = metric;
    }

    //------------------------------------------------------------------------------
    //										GroupBy
    //------------------------------------------------------------------------------
    public final void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    //------------------------------------------------------------------------------
    //										Start Date
    //------------------------------------------------------------------------------
    public final void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    //------------------------------------------------------------------------------
    //										Stop Date
    //------------------------------------------------------------------------------
    public final void setStopDate(String stopDate) {
        this.stopDate = stopDate;
    }

    //------------------------------------------------------------------------------
    //										Timeframe
    //------------------------------------------------------------------------------
    public final void setTimeframe(String timeframe) {
        this.timeframe = timeframe;
    }

    /**
     * Copies into the existing list, so later changes to calls do not affect it.
     */
    public final void setCalls(ArrayList<dbCall> calls) {
        this.dbCalls.clear();
        this.dbCalls.addAll(calls);
    }

    public final void addCalls(ArrayList<dbCall> calls) {
        this.dbCalls.addAll(calls);
    }

    public final void addCall(dbCall call) {
        this.dbCalls.add(call);
    }

    public final void addSources(ArrayList<DbQuerySource> sources) {
        this.dataSources.addAll(sources);
    }

    public final void addSource(DbQuerySource source) {
        this.dataSources.add(source);
    }

    public final void setDrilldownType(ReportBuilderCallback mode) {
        this.drilldownType = mode;
    }

    /**
     * Names must be added in the same order as the calls they belong to.
     */
    public final void addColumnName(String colName) {
        this.columnNames.add(colName);
    }

    //------------------------------------------------------------------------------
    //										Database
    //------------------------------------------------------------------------------
    public final void setDataProvider(DbConfig database) {
        this.dataProvider = database;
    }

    //------------------------------------------------------------------------------
    //										Local Data
    //------------------------------------------------------------------------------
    public final void setUseLocalData(boolean useLocal) {
        this.useLocalData = useLocal;
    }

    /**
     * Takes effect at the next setStartAndStopTimes. The current timeRange is not rebuilt.
     */
    public void setZone(ZoneId zone) {
        this.zone = zone;
    }

    //------------------------------------------------------------------------------
    //										Chart definition
    //------------------------------------------------------------------------------
    /**
     * The order of the bars of a top chart: "asc" puts the smallest first, anything else the
     * largest.
     */
    public String sortOrder = "desc";

    public final void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void showLegend() throws JSONException {
        legend().put("visible", true);
    }

    public void setLegendPosition(String position) throws JSONException {
        legend().put("position", position);
    }

    private JSONObject legend() throws JSONException {
        if (!this.json.has("legend")) {
            this.json.put("legend", new JSONObject());
        }
        return this.json.getJSONObject("legend");
    }

    /**
     * Chart settings given by the chart definition, put into the chart as they are.
     */
    public void setOptions(JSONObject options) throws JSONException {
        for (String key : options.keySet()) {
            this.json.put(key, options.get(key));
        }
    }
}
