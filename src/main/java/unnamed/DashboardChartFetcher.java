package unnamed;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches results for a chart in the dashboard.
 * 
 * This includes communicating with the metric server, parsing the results,
 * and serializing the data in a form that can be provided directly to the
 * frontend.
 */
public class DashboardChartFetcher implements Callable<String> {
    private static final String CLASS_NAME = "DashboardChartFetcher";
    /**
     * User configuration for this chart.
     */
    private final DashboardChartConfig config;
    /**
     * The object to use to execute queries against the metric server.
     */
    private final QueryExecutor queryExecutor;
    /**
     * Whether the index being queried is for o365 data.
     */
    private final boolean o365;
    
    /**
     * Constructs a fetcher for a single dashboard chart.
     * @param config the chart configuration provided by the user
     * @param queryExecutor the object for executing queries against the
     * metric server.
     */
    public DashboardChartFetcher(DashboardChartConfig config, QueryExecutor queryExecutor) {
        this.config = config;
        this.queryExecutor = queryExecutor;
        // When no index is configured the name defaults to "wc", so o365 is true only for an index
        // name that contains "o365".
        this.o365 = config.getIndex().orElse("wc").contains("o365");
    }
    
    /**
     * Constructs the object representing the query to execute against the
     * metric server.
     * @return the query to execute
     */
    public DashboardQuery buildQuery() {
        // The end is moved back one second so the boundary second itself is not queried. For
        // example, a range ending at 11:00:00 is queried up to 10:59:59.
        DashboardQuery q = new DashboardQuery(config.getQueryPath(),
                config.getTimes().getStart(), config.getTimes().getEnd().minusSeconds(1)) ;
        // o365 data keeps the user and client IP under different field names, so both fields are
        // replaced before any user or IP filter is added.
        if (o365) {
            q.setUserField("user.name");
            q.setIpField("o365.audit.ClientIP.keyword");
        }
        q.setField(config.getGrouping().getField());
        q.setMetric(config.getMetric().getField());
     
        // With a subgrouping, its field becomes the subfield. Without one, no subfield is named
        // and only the subfield size is set, to 1.
        if (config.getSubgrouping().isPresent()) {
            q.setSubfield(config.getSubgrouping().get().getField());
        } else {
            q.setSubfieldSize(1);
        }
        
        // The visit filter is applied only when visitOnly is present and true. A false value adds
        // no filter, unlike deniedOnly, which filters both ways.
        if (config.getVisitOnly().isPresent() && config.getVisitOnly().get()) {
            q.filterVisit(config.getVisitOnly().get());
        }
        
        // denial only (true == only return blocked results, false 
        //  == only return non-blocked results
        if (config.getDeniedOnly().isPresent()) {
            q.filterBlocked(config.getDeniedOnly().get());
        }
        
        DashboardChartConfig.TimeRange.TimeBucket t = config.getTimes().getGranularity();
        q.setInterval(t.getCode());
        q.setFormat(t.getPattern());
        
        if (config.getUsername().isPresent()) {
            q.filterUserOrIp(config.getUsername().get());
        }
        if (config.getIp().isPresent()) {
            q.filterIp(config.getIp().get());
        }
        
        // A single group takes precedence: restrictGroups is ignored whenever a group is set.
        if (config.getGroup().isPresent()) {
            q.filterGroup(config.getGroup().get());
        } else if (!config.getRestrictGroups().isEmpty()) {
            q.filterGroups(config.getRestrictGroups());
        }
        
        if (!config.getDisabledCategories().isEmpty()) {
            q.excludeCategories(config.getDisabledCategories());
        }
        
        if (config.getSource().isPresent()) {
            q.filterIdentity(config.getSource().get());
        }
        
        if (config.getClassification().isPresent()) {
            q.filterClassification(config.getClassification().get());
        }
        if (config.getCategory().isPresent()) {
            q.filterCategory(config.getCategory().get());
        }
        if (config.getAppsite().isPresent()) {
            q.filterAppsite(config.getAppsite().get());
        }
        if (config.getNetworkSegment().isPresent()) {
            // The single network segment is wrapped in a one-element set because filterNetworks
            // takes a set.
            q.filterNetworks(Set.of(config.getNetworkSegment().get()));
        }
        
        if (config.getApplication().isPresent()) {
            q.filterApplication(config.getApplication().get());
        }
        
        if (config.getCountry().isPresent()) {
            q.filterCountry(config.getCountry().get());
        }
        
        if (config.getProtocol().isPresent()) {
            q.filterProtocol(config.getProtocol().get());
        }
        
        if (config.getAction().isPresent()) {
            q.filterAction(config.getAction().get());
        }
        
        return q;
    }

    /**
     * Makes the query to the metric server, parses the results, and
     * serializes the result to be sent to the frontend.
     * @return the serialized representation of the result
     * @throws Exception if an exception occurs executing the query
     */
    @Override
    public String call() throws Exception {
        DataSet results;
        Optional<DataSet> secondaryResults = Optional.empty();
        // Declared outside the try so the query built here can be changed and re-run for the
        // secondary range.
        DashboardQuery q;
        try {
            q = buildQuery();
            String res = queryExecutor.execute(q);
            DashboardChartParser parser = new DashboardChartParser();
            results = parser.parse(config, res);
            
            // The secondary run reuses the same query, so every filter and the grouping carry over
            // and only the date range changes. Unlike the primary range, its end is not moved back
            // a second.
            if (config.getSecondaryTimes().isPresent()) {
                q.setDateRange(config.getSecondaryTimes().get().getStart(),
                        config.getSecondaryTimes().get().getEnd());
                
                res = queryExecutor.execute(q);
                parser = new DashboardChartParser();
                // A null parse result leaves the secondary result empty.
                secondaryResults =
                        Optional.ofNullable(parser.parse(config, res));
            }
            
        } catch (QueryException ex) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error("DashboardChartFetcher", "call", 
                        String.format("ERROR: While getting dashboard chart. %s", ex));
            }
            
            // An exception with a cause is reported as a metric server communication error. One
            // without a cause passes its own message through unchanged.
            if (ex.getCause() != null) {
                results = new DataSet(String.format("Error communicating "
                        + "with metric server. %s", ex));
            } else {
                results = new DataSet(ex.getMessage());
            }
        } catch (JSONException ex) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error("DashboardChartFetcher", "call", 
                        String.format("ERROR: While getting dashboard chart. %s", ex));
            }
            
            results = new DataSet(String.format("Error parsing JSON data. %s", ex));
        }
        
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug("DashboardChartFetcher", "call", String.format("Config: %s", config));
        }
        if (AppLogger.getInstance().isTraceEnabled()) {
            AppLogger.getInstance().trace("DashboardChartFetcher", "call", String.format("Result: %s", results));
        }
        // Serialization always runs, so the frontend receives JSON for error results too.
        ChartSerializer ser = new ChartSerializer(config, results, secondaryResults);
        return ser.toJson();
    }
    
}
