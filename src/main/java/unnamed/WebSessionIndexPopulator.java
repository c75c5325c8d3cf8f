/*
 * Finds web sessions in a metric index over the job's time window and writes them back onto the
 * log documents. run clears session data already stored in the window, lists the appsite values,
 * and analyses each appsite on a fixed pool of virtual threads. Each analysis seeds an
 * ApplicationSessionTracker with sessions that may still be open from before the window, scrolls
 * the window's hits in time order, filters the sessions it gets, and bulk-updates their documents.
 * Progress and cancellation go through the job's parent when there is one. A cancelled run clears
 * session data again.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wc.reporter.metric.client.CancellableActionInterface;
import com.wc.reporter.metric.client.ReportClient;
import com.wc.reporter.metric.client.parsers.IAuditSearchResponseParser;
import com.wc.reporter.metric.client.queries.MetricQueryBuilder;
import com.wc.reporter.metric.client.queries.MetricUpdateRequestBuilder;
import com.wc.reporter.metric.client.queries.scripts.PainlessInlineUpdateScript;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.ParsedMultiBucketAggregation;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.xcontent.XContentType;

import wc.reporter.metric.processors.ApplicationSessionTracker;
import wc.reporter.metric.processors.ApplicationSessionTracker.ApplicationSession;

/**
 * Runner class to scan the metric index and extract web sessions from the logs.
 *
 * A session is the span of consecutive hits for a user within a single application.
 */
public class WebSessionIndexPopulator implements Runnable {

    private static final String LOG_TAG = "WebSessionMetricIndexPopulator";
    /**
     * Provides the time window, endpoint, config and optional parent job used by every method.
     */
    private final SessionContext job;

    /**
     * Not final: run builds it, and the other methods read it from there. getClient creates one
     * only while it is still null.
     */
    private ReportClient client;
    private final ObjectMapper mapper;
    /**
     * Takes a percentage and a message; the returned value is always null.
     */
    private final BiFunction<Integer, String, Void> progressReporter;
    private final Supplier<Boolean> cancelCheck;
    /**
     * Pool size comes from the configured thread count, and its threads are virtual. run shuts it
     * down after submitting the appsite tasks, so an instance can run only once.
     */
    private final ExecutorService executor;

    /**
     * activeThreads counts the tasks currently running; maxThreads keeps the highest count seen,
     * which is logged when the pool finishes.
     */
    private final AtomicLong activeThreads = new AtomicLong( 0 );
    private final AtomicLong maxThreads = new AtomicLong( 0 );

    /**
     * Create a new session metric index populator
     *
     * @param job the details on the job to populate
     */
    public WebSessionIndexPopulator( final SessionContext job ) {
        this.job = job;
        this.executor =
                Executors.newFixedThreadPool( job.getConfig().getNumberOfThreads(), Thread.ofVirtual().factory() );
        // Mapper tied to the window start's zone. It converts stored session objects and writes
        // new ones.
        this.mapper = JsonMapperFactory.create( job.getStart().getZone() );

        // With a parent job, progress and cancellation are passed to it. Without one, progress is
        // only debug-logged and the job never counts as cancelled.
        if( job.getParent().isPresent() ) {
            progressReporter = ( percent, message ) -> {
                job.getParent().get().setProgress( percent, message );
                return null;
            };
            cancelCheck = () -> job.getParent().get().isCancelled();
        }
        else {
            progressReporter = ( percent, message ) -> {
                if( AppLogger.getLogger().isDebugEnabled() ) {
                    AppLogger.getLogger().debug( LOG_TAG, "jobProgress",
                            String.format("%d%% - %s", percent, message ) );
                }
                return null;
            };
            cancelCheck = () -> false;
        }

    }

    /**
     * Return or create a connection
     *
     * @return the open connection to the destination index
     * @throws IOException if things go wrong
     */
    private ReportClient getClient() throws IOException {
        // The 600000 ms timeout is ten minutes.
        if( client == null ) {
            client = ReportClient.builder().addMasterMetric( job.getEndpoint().getServer(),
                    job.getEndpoint().getPort(), "http" ).setTimeout( 600000 ).build();
        }

        return client;
    }

    /**
     * Look for any active sessions for this app site for the given time frame.
     *
     * @param appsite the app site to set for the session query
     * @param tracker the tracker to add the sessions to
     * @throws IOException if there are errors
     */
    private void collectActiveSessions( final String appsite, final ApplicationSessionTracker tracker )
            throws IOException {
        final String methodName = "getActiveSessions";

        if( AppLogger.getLogger().isInfoEnabled() ) {
            AppLogger.getLogger().info( LOG_TAG, "getActiveSessions", String.format("Checking for active %s " +
                    "sessions for %s", appsite, job.getStart() ) );
        }

        final SearchRequest request = new SearchRequest( job.getEndpoint().getIndex() );
        // Matches this appsite's documents that already carry a session whose stop lies between
        // the window start minus the inactivity limit and the window stop. Example: start 10:00
        // with 30 minutes of inactivity matches session stops from 09:30 up to the window stop.
        final MetricQueryBuilder queryBuilder = new MetricQueryBuilder()
                .addTermsFilter( "appsite", true, new String[] { appsite } )
                .addDateRangeFilter( "session.stop", job.getStart().minusMinutes(
                        job.getConfig().getSessionInactivityInMinutes() ), job.getStop() )
                .fieldExists( "session", true );
        // Only the fields needed to rebuild a session are fetched, in pages of 1000 hits.
        request.source( new SearchSourceBuilder()
                .query( queryBuilder.build() )
                .fetchSource( new String[] { "datetime", "user", "appsite", "session.start", "session.stop",
                                "session.duration", "session.hits" }, null )
                .timeout( TimeValue.timeValueMinutes( 1 ) )
                .size( 1000 ) );

        client.performScrollSearch( request, new IAuditSearchResponseParser() {
            @Override
            public void start() {

            }

            @Override
            public boolean accept( final SearchHit[] hits ) {
                for( int z = 0; z < hits.length; z++ ) {
                    final Map<String, Object> source = hits[z].getSourceAsMap();
                    final ApplicationSession session = mapper.convertValue( source.get( "session" ),
                            ApplicationSession.class );

                    // A stored session that stops after the window start overlaps the window. It
                    // is cut back to the window start and its hit count is set to 1.
                    if( session.getStop().isAfter( job.getStart() ) ) {
                        session.setStop( job.getStart() );
                        session.setNumberOfHits( 1 );
                    }

                    session.setUser( source.get( "user" ).toString() );
                    session.setApp( appsite );
                    // Document id and index are kept so that the later bulk update targets the
                    // document that held this session.
                    session.setDocId( hits[z].getId() );
                    session.setIndex( hits[z].getIndex() );

                    if( AppLogger.getLogger().isDebugEnabled() ) {
                        AppLogger.getLogger().debug( LOG_TAG, "getActiveSessions", String.format("Found potential active session: %s", session ) );
                    }
                    tracker.addSession( session );
                }
                // Reports false to the scroll once the job is cancelled.
                return !cancelCheck.get();
            }

            @Override
            public void stop() {

            }
        } );
    }

    /**
     * Build the base query to search the index with. This will add user, category, and domain filters and a date range
     * filter.
     *
     * @return the builder
     */
    private MetricQueryBuilder buildBaseQuery() {
        // Excluded users, categories and domains are passed with a false flag, and the date range
        // is the job window. findApplications and extractSessions both build on this query, so
        // they filter hits the same way.
        return new MetricQueryBuilder()
                .addUserFilter( false, job.getConfig().getExcludedUsers().toArray( new String[0] ) )
                .addTermsFilter( "category", false,
                        job.getConfig().getExcludedCategories().toArray( new String[0] ) )
                .addTermsFilter( "domain.keyword", false,
                        job.getConfig().getExcludedDomains().toArray( new String[0] ) )
                .addDateRangeFilter( job.getStart(), job.getStop() );
    }

    /**
     * Find all the application site values to process
     *
     * @return the set of values as a list
     */
    private List<String> findApplications() throws IOException {
        final ArrayList<String> apps = new ArrayList<>();

        final SearchRequest request = new SearchRequest( job.getEndpoint().getIndex() );
        final MetricQueryBuilder queryBuilder = buildBaseQuery();
        // Size 0 asks for no hits, only the terms aggregation, which returns at most 10000
        // distinct appsite values.
        request.source( new SearchSourceBuilder()
                .query( queryBuilder.build() )
                .size( 0 )
                .aggregation( AggregationBuilders.terms( "agg_apps" )
                        // field name in the metric index
                        .field( "appsite" )
                        // maximum number of unique values to retrieve
                        .size( 10000 ) ) );
        // Each bucket key is one appsite. When the response has no aggregations, the list stays
        // empty.
        getClient().performSearch( request, ( response ) -> {
            if( response.getAggregations() != null ) {
                response.getAggregations().asList().stream().forEach( aggregation -> {
                    ( (ParsedStringTerms)aggregation ).getBuckets().stream().forEach( bucket -> {
                        apps.add( ( (ParsedMultiBucketAggregation.ParsedBucket)bucket ).getKeyAsString() );
                    } );
                } );
            }
        } );

        return apps;
    }

    /**
     * Generate any sessions for the given application site value.
     *
     * @param appsite the site to search for items in the metric index
     * @throws IOException if there are errors
     */
    private int extractSessions( final String appsite ) throws IOException {
        final String methodName = "extractSessions";

        if( AppLogger.getLogger().isInfoEnabled() ) {
            AppLogger.getLogger().info( LOG_TAG, methodName, String.format("Checking for sessions for %s",
                    appsite ) );
        }

        // One tracker per appsite. It first receives the carried-over sessions, then the window's
        // hits.
        final ApplicationSessionTracker tracker = new ApplicationSessionTracker( appsite, job );

        // look for any sessions that are active that match these params and add to our tracker
        collectActiveSessions( appsite, tracker );

        final SearchRequest request = new SearchRequest( job.getEndpoint().getIndex() );
        // Narrows the base query to this appsite. When isKnownBrowserRequired is set, only hits
        // whose useragent.keyword is one of the listed browser names are kept.
        final MetricQueryBuilder queryBuilder = buildBaseQuery()
                .addTermsFilter( "appsite", true, new String[] { appsite } );
        //noinspection SpellCheckingInspection
        if( job.getConfig().isKnownBrowserRequired() ) {
            queryBuilder.addTermsFilter( "useragent.keyword", true, new String[] { "Microsoft Edge", "Safari",
                    "Internet Explorer", "Mozilla", "Opera", "Chrome", "Firefox" } );
        }
        // Sorting by datetime gives the tracker its hits in time order, in pages of 2000.
        request.source( new SearchSourceBuilder()
                .query( queryBuilder.build() )
                .fetchSource( new String[] { "datetime", "user", "appsite", "url", "domain", "contenttype",
                        "supplementalcategory" }, null )
                .sort( "datetime" )
                .size( 2000 ) );

        final BulkRequest bulkRequest = new BulkRequest();

        // Cancellation is checked before and after the long scroll; either check returns 0
        // updates.
        if( cancelCheck.get() ) {
            return 0;
        }
        // The tracker itself serves as the scroll's response parser.
        client.performScrollSearch( request, tracker );

        final int minimumSessionDurationInMinutes = job.getConfig().getMinimumSessionDurationInMinutes();
        final int maximumSessionDurationInHours = job.getConfig().getMaximumSessionDurationInHours();
        final ZonedDateTime time = job.getStop();

        if( cancelCheck.get() ) {
            return 0;
        }

        // Example with a minimum of 5 minutes, a maximum of 8 hours and a minimum of 2 hits:
        // sessions for app "none" are dropped. A session is kept if it lasts over 5 minutes, or if
        // it stopped less than 5 minutes before the window stop. Sessions of 8 hours or more are
        // dropped; toHours truncates, so 8h59m counts as 8 and is dropped. A kept session also
        // needs more than 2 hits.
        tracker.getSessionsByUser()
                .values()
                .stream()
                .flatMap( List::stream )
                .filter( session -> !"none".equalsIgnoreCase( session.getApp() ) )
                .filter( session -> session.getDuration().toMinutes() > minimumSessionDurationInMinutes ||
                        Duration.between( session.getStop(), time ).toMinutes() < minimumSessionDurationInMinutes )
                .filter( session -> session.getDuration().toHours() < maximumSessionDurationInHours )
                .filter( session -> session.getNumberOfHits() > job.getConfig().getMinimumNumberOfHitsInSession() )
                .forEach( session -> {
                    if( AppLogger.getLogger().isInfoEnabled() ) {
                        AppLogger.getLogger().info( LOG_TAG, methodName, String.format("Found session: %s",
                                session ) );
                    }

                    try {
                        // Each update merges visit=true and the serialized session into the
                        // document recorded for that session. A session that fails to serialize is
                        // logged and skipped.
                        bulkRequest.add( new UpdateRequest( session.getIndex(), session.getDocId() )
                                .doc( String.format( "{\"visit\":true,\"session\":%s}",
                                        mapper.writeValueAsString( session ) ), XContentType.JSON ));
                    }
                    catch( final JsonProcessingException e ) {
                        if( AppLogger.getLogger().isErrorEnabled() ) {
                            AppLogger.getLogger().error( LOG_TAG, methodName, String.format("ERROR: Unable to " +
                                    "serialize session %s. %s", session, e ) );
                        }
                    }
                } );

        // Nothing is sent when no session passed the filters or the job was cancelled. IMMEDIATE
        // refresh makes the updates searchable as soon as the request returns.
        if( bulkRequest.numberOfActions() > 0 && !cancelCheck.get() ) {
            bulkRequest.setRefreshPolicy( WriteRequest.RefreshPolicy.IMMEDIATE );

            final BulkResponse response = client.performBulkInsert( bulkRequest );
            // Logged at warn level even when no item failed.
            if( AppLogger.getLogger().isWarnEnabled() ) {
                AppLogger.getLogger().warn( LOG_TAG, methodName, String.format("Response: failure message:%s\n\ttime: %s" +
                                "\n\tStatus: %s", ( response.hasFailures() ? response.buildFailureMessage() : "none" ),
                        response.getTook(), response.status() ) );
            }

            // Counts every item in the bulk response, failed items included.
            return response.getItems().length;
        }

        return 0;
    }

    /**
     * When doing a full reindex of the time frame, we need to reset any existing session data to be regenerated. This
     * means for everything that has a session entry in that time frame, we remove it.
     *
     * @return true if removal went well, false if it didn't go well
     */
    private boolean resetSessionData() {
        // Update-by-query over every document in the window that has a session field; an inline
        // Painless script sets session to null and leaves other fields as they are.
        final MetricQueryBuilder queryBuilder = new MetricQueryBuilder()
                .addDateRangeFilter( job.getStart(), job.getStop() )
                .fieldExists( "session", true );

        final MetricUpdateRequestBuilder builder =
                new MetricUpdateRequestBuilder( new String[] { job.getEndpoint().getIndex() } )
                        .setQuery( queryBuilder )
                        .setUpdateScript( PainlessInlineUpdateScript.newBuilder()
                                .updateField( "session", null )
                                .build() );

        // The async callbacks complete this future: true on a response, false on a failure. The
        // method blocks on it with no timeout.
        final CompletableFuture<Boolean> future = new CompletableFuture<>();
        final CancellableActionInterface<BulkByScrollResponse> action =
                new CancellableActionInterface<>() {
                    @Override
                    public void onResponse( final BulkByScrollResponse response ) {
                        if( AppLogger.getLogger().isInfoEnabled() ) {
                            AppLogger.getLogger().info( LOG_TAG, "resetSessionData",
                                    String.format("Response (%d): %s", response.getUpdated(), response ) );
                        }

                        future.complete( true );
                    }

                    @Override
                    public void onFailure( final Exception data ) {
                        if( AppLogger.getLogger().isErrorEnabled() ) {
                            AppLogger.getLogger().error( LOG_TAG, "resetSessionData", String.format("ERROR: %s",
                                    data ) );
                        }

                        future.complete( false );
                    }
                };
        // While the update runs, cancelling the parent job cancels the action. The hook is cleared
        // in finally, so a later cancel does not reach an action that has finished.
        job.getParent().ifPresent( jobData -> jobData.setCancelHook( () -> {
            if( AppLogger.getLogger().isDebugEnabled() ) {
                AppLogger.getLogger().debug( LOG_TAG, "resetSessionData",
                        String.format( "Cancelling session reset!" ) );
            }
            action.cancel();
        } ) );

        client.performAsyncUpdate( builder.getRequest(), action );

        try {
            return future.get();
        }
        catch( final InterruptedException | ExecutionException e ) {
            if( AppLogger.getLogger().isErrorEnabled() ) {
                AppLogger.getLogger().error( LOG_TAG, "resetSessionData", String.format("ERROR: While waiting" +
                        " for clearing of session data. %s", e ) );
            }
        }
        finally {
            job.getParent().ifPresent( jobData -> jobData.setCancelHook( null ) );
        }

        // Reached only when waiting on the future was interrupted or failed.
        return false;
    }

    @Override
    public void run() {
        final String methodName = "run";

        if( AppLogger.getLogger().isDebugEnabled() ) {
            AppLogger.getLogger().debug( LOG_TAG, methodName, String.format("Checking index %s for " +
                            "sessions between %s and %s", job.getEndpoint().getIndex(), job.getStart(),
                    job.getStop() ) );
        }

        progressReporter.apply( 1, "Creating connection" );
        // Built here with both timeouts set to ten minutes, replacing any earlier client; the
        // finally block closes it.
        client = ReportClient.builder().addMasterMetric( job.getEndpoint().getServer(),
                job.getEndpoint().getPort(), "http" ).setTimeout( 600000 ).setConnectTimeout( 600000 ).build();

        try {
            progressReporter.apply( 3, "Resetting existing session data" );
            // If clearing fails, no appsite is analysed and the run goes straight to closing.
            if( resetSessionData() ) {
                progressReporter.apply( 5, "Identifying applications" );
                final List<String> apps = findApplications();

                final int size = apps.size();
                final AtomicLong total = new AtomicLong( 0 );
                final AtomicInteger index = new AtomicInteger( 1 );
                // export data for each application
                progressReporter.apply( 10, "Starting app analyzers" );

                apps.stream()
                        .forEach( app -> {
                            // One task per appsite. Up to the pool size run at once, so
                            // extractSessions and the shared client are used by several threads.
                            executor.execute( () -> {
                                maxThreads.set( Math.max( maxThreads.get(), activeThreads.incrementAndGet() ) );
                                // Progress rises from 10 toward 90 in task start order. The
                                // product is cast to int before dividing by size, so this is
                                // integer division; with 4 apps the values are 30, 50, 70 and 90.
                                progressReporter.apply( 10 + (int) (double)( index.getAndIncrement() * 80 ) / size,
                                        "Analyzing " + app );

                                try {
                                    // A task that starts after cancellation only reports progress.
                                    if( !cancelCheck.get() ) {
                                        total.addAndGet( extractSessions( app ) );
                                    }
                                }
                                catch( IOException ex ) {
                                    if( AppLogger.getLogger().isErrorEnabled() ) {
                                        AppLogger.getLogger().error( LOG_TAG, methodName,
                                                String.format("ERROR: Exception while importing %s. %s", app, ex ) );
                                        AppLogger.getLogger().logStackTrace( LOG_TAG, methodName, ex );
                                    }
                                    ErrorReporter.getLogger().logError( LOG_TAG, ErrorReporter.LogLevel2.DEFAULT,
                                            String.format("ERROR: Exception while importing %s. %s", app, ex ) );
                                }
                                activeThreads.decrementAndGet();
                            } );
                        } );

                try {
                    final Instant instant = Instant.now();
                    // shutdown stops new tasks from being accepted; awaitTermination then waits up
                    // to one day for the submitted tasks.
                    executor.shutdown();
                    executor.awaitTermination( 1, TimeUnit.DAYS );
                    ErrorReporter.getLogger().logInfo( LOG_TAG, ErrorReporter.LogLevel2.DEFAULT,
                            String.format("Time to complete active threads: %s. Max Threads: %d",
                                    Duration.between( instant, Instant.now() ), maxThreads.get() ) );
                }
                catch( final InterruptedException e ) {
                    ErrorReporter.getLogger().logError( LOG_TAG, ErrorReporter.LogLevel2.DEFAULT,
                            String.format("ERROR: While waiting for active threads to shutdown. %s", e ) );
                }

                // A cancelled run clears the window's session data again, which removes the
                // updates that were already written.
                if( !cancelCheck.get() ) {
                    progressReporter.apply( 95, "Finishing up" );

                    if( AppLogger.getLogger().isDebugEnabled() ) {
                        AppLogger.getLogger().debug( LOG_TAG, methodName,
                                String.format("Total number of sessions: %d", total.get() ) );
                    }
                }
                else {
                    progressReporter.apply( 90, "Reverting session data" );

                    resetSessionData();

                    progressReporter.apply( 95, "Reverting session data" );
                }
            }
        }
        catch( final Throwable e ) {
            if( AppLogger.getLogger().isErrorEnabled() ) {
                AppLogger.getLogger().error( LOG_TAG, methodName,
                        String.format("ERROR: Unable to populate session data for %s. %s",
                                job.getEndpoint().getIndex(), e ) );
                AppLogger.getLogger().logStackTrace( LOG_TAG, methodName, e );
            }
        }
        finally {
            try {
                progressReporter.apply( 98, "Closing connection" );

                // client is always set at this point, because it is built before the try.
                client.close();
            }
            catch( final IOException e ) {
                if( AppLogger.getLogger().isErrorEnabled() ) {
                    AppLogger.getLogger().error( LOG_TAG, methodName,
                            String.format("ERROR: While closing %s:%d. %s", job.getEndpoint().getServer(),
                                    job.getEndpoint().getPort(), e ) );
                }
            }

            // Every run ends by reporting 100 with a null message.
            progressReporter.apply( 100, null );
        }
    }

}
