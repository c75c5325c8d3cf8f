/*
 * Collects recent metric data for one customer site and uploads it. run opens a report client and
 * runs one top-domains search, whose result lines parseTopDomainLine turns into OtherwiseTopEntry
 * objects. It then runs one audit search per collected domain, whose lines parseAuditLine turns
 * into OtherwiseEntry objects, and both kinds land in the shared otherwiseData holder. That holder
 * is then given to OtherwiseUploadTask and sent synchronously. An optional progress callback
 * receives a percentage and a message at each stage, and any Throwable ends the run with error
 * logging and a final report of 100.
 */
package unnamed;

import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.SearchResults;
import com.wc.reporter.metric.client.builders.SimpleSearchDataConsumer;
import com.wc.reporter.metric.client.parsers.ReportAuditSearchResponseParser;
import com.wc.reporter.metric.client.parsers.ReportTopSearchResponseParser;
import com.wc.reporter.metric.client.queries.ReportAuditSectionQueryBuilder;
import com.wc.reporter.metric.client.queries.ReportSectionQueryBuilders;
import com.wc.reporter.metric.client.queries.ReportTopSectionQueryBuilder;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;

import wc.list.otherwise.OtherwiseEntry;
import wc.list.otherwise.OtherwiseEntryData;
import wc.list.otherwise.OtherwiseTopEntry;

public class OtherwiseMetricTask implements Runnable {
    /** Log source for this class */
    private static final String LOG_SOURCE = "OtherwiseMetricLookup";
    /**
     * Passed as the company of every audit entry, to each top entry, and into progress and audit
     * log messages.
     */
    private final String customerName;
    /**
     * Passed as the serial of every audit entry and to each top entry.
     */
    private final String siteName;
    /**
     * Host and port of the report client, which is reached over http.
     */
    private final String metricHost;
    private final int metricPort;
    /**
     * Index pattern given to both the top-domain search and every audit search.
     */
    private final String indexPattern;
    /**
     * Search window in days, read once per instance from wc.list.otherwise.days (default 7); a
     * non-numeric value makes construction throw NumberFormatException.
     */
    private final Duration lookbackPeriod = Duration.ofDays(Integer.parseInt(System.getProperty("wc.list.otherwise.days", "7")));
    /**
     * Read from wc.list.otherwise.entries (default 100) and used both as the top-domain search
     * size and as the limit of the consumer that reads its lines.
     */
    private final int entryLimit = Integer.parseInt(System.getProperty("wc.list.otherwise.entries", "100"));
    /**
     * Fields requested from each audit record; parseAuditLine reads these same keys by name, so a
     * field added here only reaches the upload if a matching builder call is added there too.
     */
    private final List<String> auditFields = List.of(
            "domain",
            "contenttype",
            "category",
            "supplementalcategory",
            "appsite",
            "useragent",
            "categorization",
            "url",
            "referer"
    );
    /**
     * Shared accumulator filled by both parse methods and handed whole to the upload task.
     */
    private final OtherwiseEntryData otherwiseData = new OtherwiseEntryData();
    /**
     * Fixed at construction; every parsed entry is stamped with it, and the final audit log
     * reports the window as startTime minus lookbackPeriod to startTime, while each query computes
     * its own window from the moment it is built.
     */
    private final ZonedDateTime startTime;

    /**
     * Receives a percent and a message; stays empty unless setProgressCallback is given a non-null
     * function.
     */
    private Optional<BiFunction<Integer,String,Void>> progressCallback = Optional.empty();

    public OtherwiseMetricTask(String customerName, String siteName, String metricHost, int metricPort, String indexPattern) {
        this.customerName = customerName;
        this.siteName = siteName;
        this.metricHost = metricHost;
        this.metricPort = metricPort;
        this.indexPattern = indexPattern;
        this.startTime = ZonedDateTime.now();
    }

    /**
     * Passing null clears the callback; returns this so the call can be chained after the
     * constructor.
     */
    public OtherwiseMetricTask setProgressCallback(BiFunction<Integer, String, Void> progressCallback) {
        this.progressCallback = Optional.ofNullable(progressCallback);
        return this;
    }

    /**
     * Builds a search over the lookback window ending now, grouped by domain.keyword and keeping
     * the entryLimit groups with the most hits, narrowed by the categorization terms filter.
     */
    private SearchRequest buildTopDomainQuery() {
        ReportTopSectionQueryBuilder builder = ReportSectionQueryBuilders.top();
        //The date range for the report
        ZonedDateTime fin = ZonedDateTime.now();
        //Query the metric store indexes
        builder.setIndices(indexPattern);
        //Filter the indexes by the date range
        builder.addDateRangeFilter(fin.minus(lookbackPeriod), fin);
        //Group by domain
        builder.addGroupBy("domain.keyword");
        //Return the "Hits" column
        builder.addField("hits");
        //Limit to the configured number of entries
        builder.setSize(entryLimit);
        //Sort by the Hits column descending
        builder.addOrderBy("hits", false);
        //Filter by categorization
        builder.createTermsFilter("categorization", List.of("Other", "3rd Party(0)", "Custom"), true);
        return builder.buildSearchRequest();
    }

    /**
     * Builds a search for the five newest records of one domain within the lookback window,
     * returning only the auditFields.
     */
    private SearchRequest buildAuditQuery(String domain) {
        ReportAuditSectionQueryBuilder builder = ReportSectionQueryBuilders.audit();
        //The date range for the report
        ZonedDateTime fin = ZonedDateTime.now();
        //Query the metric store indexes
        builder.setIndices(indexPattern);
        //Filter the indexes by the date range
        builder.addDateRangeFilter(fin.minus(lookbackPeriod), fin);
        //Sort by the datetime column descending
        builder.addOrderBy("datetime", false);
        //Return only 5 entries
        builder.setSize(5);
        //Filter by the domain
        builder.createTermsFilter("domain.keyword", List.of(domain), true);
        //Include only the specified fields
        auditFields.stream().forEachOrdered(builder::addField);
        //Build and return the search request
        return builder.buildSearchRequest();
    }

    /**
     * Parses a comma-separated key:value line from the top-domain search. Pieces that do not split
     * into exactly two parts on ':' are dropped, so a value containing a colon is lost, and a
     * repeated key makes Collectors.toMap throw IllegalStateException. For example
     * 'domain.keyword:a.com,hits:42' adds a.com with 42 hits, while a non-numeric hits value
     * throws NumberFormatException.
     */
    public void parseTopDomainLine(String line) {
        Map<String,String> fields = Arrays.asList(line.split(","))
                                            .stream().map(s -> s.split(":"))
                                            .filter(sA->sA.length == 2)
                                            .collect(Collectors.toMap(sA->sA[0],sA->sA[1]));
        if(fields.containsKey("domain.keyword") && fields.containsKey("hits")) {
            otherwiseData.addTopDomain(new OtherwiseTopEntry(startTime, fields.get("domain.keyword"), Long.valueOf(fields.get("hits")), customerName, siteName));
        }
    }

    /**
     * Parses a comma-separated key:value line from an audit search into an OtherwiseEntry; lines
     * without a domain key add nothing.
     */
    public void parseAuditLine(String line) {
        Map<String,String> fields = Arrays.asList(line.split(","))
                .stream()
                .map(s -> {
                    int col = s.indexOf((int)':');
                    // Needs a colon with at least one character after it; 'referer:' or a piece
                    // with no colon yields null and is filtered out.
                    if(col != -1 && col < s.length() - 1) {
                        return new String[] {s.substring(0,col), s.substring(col + 1)};
                    }
                    return null;
                })
                .filter(sA -> null != sA)
                .collect(Collectors.toMap(sA->sA[0],sA->sA[1]));
        // Fields missing from the line reach the builder as null; a repeated key has already
        // failed in toMap.
        if(fields.containsKey("domain")) {
            otherwiseData.addOtherwiseEntry(OtherwiseEntry.builder()
                                            .datetime(startTime)
                                            .company(customerName)
                                            .serial(siteName)
                                            .appsite(fields.get("appsite"))
                                            .domain(fields.get("domain"))
                                            .contenttype(fields.get("contenttype"))
                                            .category(fields.get("category"))
                                            .supplementalCategory(fields.get("supplementalcategory"))
                                            .useragent(fields.get("useragent"))
                                            .categorization(fields.get("categorization"))
                                            .url(fields.get("url"))
                                            .referer(fields.get("referer"))
                                            .build());
        }
    }

    /**
     * Progress goes 5, 10, 30, then from 30 up to 80 across the audit loop, then 81 and 100. On
     * any Throwable it logs, records an audit error and reports 100 with an error message instead.
     */
    @Override
    public void run() {
        final String methodName = "run";
        //Log the details of the lookup process
        AuditLog.getInstance().info(LOG_SOURCE, AuditLog.Category.GENERAL, String.format("Checking Otherwise data from metric server %s:%d/%s", metricHost, metricPort,indexPattern));
        //Update the job client if available
        progressCallback.ifPresent(f -> f.apply(5,customerName + ": Connecting to metric server"));
        //Initialize the metric client
        try(ReportClient client = ReportClient.builder()
                                                .addMasterMetric(metricHost, metricPort, "http")
                                                .setTimeout(Integer.parseInt(System.getProperty("wc.reporter.metric.timeout", "300000"))).build()) {
            progressCallback.ifPresent(f -> f.apply(10,customerName + ": Collecting top domains"));
            //Consume each line result with the builder for top domains
            SimpleSearchDataConsumer consumer = new SimpleSearchDataConsumer(this::parseTopDomainLine, entryLimit);
            //Perform the top domain query
            SearchResults response = client.performSearch(buildTopDomainQuery(), new ReportTopSearchResponseParser(consumer));
            progressCallback.ifPresent(f -> f.apply(30,customerName + ": Parsing top domains"));
            //Debug the results returned by the query
            if(AppLogger.getInstance().isTraceEnabled()) AppLogger.getInstance().trace(LOG_SOURCE, methodName, String.format("Top Domain Query Results: %s", response));
            //Debug the parsed top domains
            if(AppLogger.getInstance().isDebugEnabled()) AppLogger.getInstance().debug(LOG_SOURCE, methodName, String.format("Top Domains: %s", otherwiseData.getTopDomains()));
            //Lookup and parse the audit data for each domain
            int progressDenominator = otherwiseData.getTopDomains().size();
            // Drives the progress formula: with 4 domains the third reports 30 + (3*50)/4 = 30 +
            // 37 = 67 by integer division, and the last reaches 80. When no domains were found the
            // loop body never runs, so the zero denominator is never divided by.
            AtomicInteger progressCount = new AtomicInteger(0);
            // Each domain gets its own scroll search, whose lines parseAuditLine appends to
            // otherwiseData; the consumer limit of 5 matches the query size.
            for(OtherwiseTopEntry topDomain : otherwiseData.getTopDomains()) {
                //Update the job client if available
                progressCallback.ifPresent(f -> f.apply(30 + (int)(double)((progressCount.incrementAndGet() * 50) / progressDenominator),customerName + ": Getting top entries for " + topDomain.getDomain().substring(0,Math.min(15,topDomain.getDomain().length()) - 1) + "..."));
                //Consume each line result with the builder for audit data
                SimpleSearchDataConsumer auditConsumer = new SimpleSearchDataConsumer(this::parseAuditLine, 5);
                //Perform the audit domain query
                List<?> auditResponses = client.performScrollSearch(buildAuditQuery(topDomain.getDomain()), new ReportAuditSearchResponseParser(auditConsumer));
                //Debug the results returned by the query
                if (AppLogger.getInstance().isTraceEnabled())
                    AppLogger.getInstance().trace(LOG_SOURCE, methodName, String.format("Audit Results for(%s): %s", topDomain.getDomain(), auditResponses));
            }
            //Debug the collected audit data
            if(AppLogger.getInstance().isDebugEnabled()) AppLogger.getInstance().debug(LOG_SOURCE, methodName, String.format("Audit Data (%d): %s", otherwiseData.getOtherwiseEntries().size(), otherwiseData.getOtherwiseEntries()));
            //Update the job client if available
            progressCallback.ifPresent(f -> f.apply(81,customerName + ": Preparing upload"));
            //Execute the upload API synchronously
            OtherwiseUploadResponse uploadResponse = (new OtherwiseUploadTask(otherwiseData)).call();
            //Debug the response data
            if(AppLogger.getInstance().isDebugEnabled()) AppLogger.getInstance().debug(LOG_SOURCE, methodName, String.format("Upload Response: %s", uploadResponse));
            //Update the job client if available
            progressCallback.ifPresent(f -> f.apply(100,customerName + ": Upload complete"));
            //Log the details of the lookup process
            AuditLog.getInstance().info(LOG_SOURCE, AuditLog.Category.GENERAL, String.format("Submitted Otherwise top domains (%d) and entries(%d) to %s for %s from %s to %s",
                    otherwiseData.getTopDomains().size(),
                    otherwiseData.getOtherwiseEntries().size(),
                    System.getProperty("wc.app.server", "https://app-server.example"),
                    customerName,
                    startTime.minus(lookbackPeriod),
                    startTime));
        } catch(Throwable t) {
            //Debug an exception
            if(AppLogger.getInstance().isErrorEnabled()){
                // The Throwable is only logged and reported; run never rethrows, so callers learn
                // of a failure through the logs and the callback alone.
                AppLogger.getInstance().error(LOG_SOURCE, methodName, String.format("ERROR: Unable to query and upload Otherwise data. %s", t));
                AppLogger.getInstance().exception(LOG_SOURCE, methodName, t);
            }
            //Record an error
            AuditLog.getInstance().error(LOG_SOURCE, AuditLog.Category.GENERAL, String.format("ERROR: Unable to query and upload Otherwise data. %s", t));
            //Update the job client if available
            progressCallback.ifPresent(f -> f.apply(100, customerName + ": ERROR: Unable to upload Otherwise"));
        }
    }
}
