/*
 * Runs search queries in the background so a client can submit one, poll it, and then collect its
 * result. submitReport parses the JSON request, builds a query and hands a Callable to one static
 * repository shared by every instance. The repository runs it on its own thread and files the
 * Future under a random UUID that is returned to the client. checkReportJob looks the id up
 * without removing it, and getReportResults removes it and blocks for the result. A daemon timer
 * in the repository drops entries whose results were never collected and cancels their tasks if
 * still running.
 */
package wc.jetty.jal.cloud;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.AuditLog;
import unnamed.EsClient;
import unnamed.MetricServerConfiguration;
import unnamed.Query;
import unnamed.ServerSearchQuery;
import unnamed.ServiceLocator;

import wc.utils.utilBase64;

public class AdhocReporting extends AbstractCloudBase {
    private static final String CURRENT_CLASS_NAME = "AdhocReporting";
    
    /**
     * Holds pending report Futures by id, together with the query text (used only for audit
     * logging) and the creation time the cleanup timer ages them by.
     */
    private static class AdhocReportingRepository {
    	private static class AdhocReportingRepositoryEntry {
    		private final String query;
    		private final Future<String> task;
    		private final Instant createTimestamp;
    		
    		public AdhocReportingRepositoryEntry(final String query, final Future<String> task) {
    			this.createTimestamp = Instant.now();
    			this.query = query;
    			this.task = task;
    		}
    	}
    	
    	/**
    	 * Synchronized wrapper, so single get/put/remove calls are atomic, but iterating it needs
    	 * a lock on the map itself, as the cleanup task does.
    	 */
    	private final Map<String, AdhocReportingRepositoryEntry> REPORTS;
    	private final java.util.Timer timer;
    	
    	public AdhocReportingRepository() {
    		REPORTS = Collections.synchronizedMap(new HashMap<String, AdhocReportingRepositoryEntry>());
    		// Daemon timer, so this background thread does not keep the JVM alive on its own.
    		timer = new java.util.Timer(true);
    		timer.scheduleAtFixedRate(new java.util.TimerTask() {

				@Override
				public void run() {
					// remove reports from old reporting requests that have not had the response collected.
					final HashSet<String> toRemove = new HashSet<>();
					final Instant now = Instant.now();
					// Ids are collected under the map lock and removed afterwards, so the lock is
					// not held while logging or cancelling tasks.
					synchronized (REPORTS) {
						REPORTS.entrySet().stream().filter(entry ->
							Duration.between(entry.getValue().createTimestamp, now).toMinutes() > 2	// older than 2 minutes
							).forEachOrdered(e -> toRemove.add(e.getKey()));
					}
					toRemove.forEach(id -> {
						final AdhocReportingRepositoryEntry entry = REPORTS.remove(id);
						// The entry may already be gone if getReportResults removed it between the
						// scan and this removal.
						if ( entry == null ) {
							return;
						}
						AuditLog.getInstance().log("System", AuditLog.LogLevel2.INFO,
								String.format("Removing expired adhoc report request: %s. Started: %s",
										entry.query,
										LocalDateTime.ofInstant(entry.createTimestamp, ZoneId.systemDefault())));
						// cancel(true) interrupts the worker thread if the query is still running.
						if ( !entry.task.isCancelled() && !entry.task.isDone() ) {
							entry.task.cancel(true);
						}
					});
				}
    			
    		}, 5 * 60 * 1000L, 5 * 60 * 1000L); // delay start by 5 minutes and run every 5 minutes
    	}
    	
		/**
		 * Each report gets its own single-thread executor; shutdown right after submit lets the
		 * task finish and then lets the thread end. The task may start before the id is stored,
		 * which is harmless because no caller knows the id yet.
		 */
		public String addReport(final String query, final Callable<String> callable) {
			final ExecutorService t = Executors.newSingleThreadExecutor();
			final Future<String> f = t.submit(callable);
			t.shutdown();
			final String id = UUID.randomUUID().toString();
			REPORTS.put(id, new AdhocReportingRepositoryEntry(query, f));
			return id;
		}
		
		/**
		 * Leaves the entry in place so the job can be polled repeatedly; only removeReport takes
		 * it out.
		 */
		public Future<String> getReport(final String id) {
			final AdhocReportingRepositoryEntry entry = REPORTS.get(id);
			return entry != null ? entry.task : null;
		}
		
		/**
		 * Removal happens once, so a second call with the same id returns null.
		 */
		public Future<String> removeReport(final String id) {
			final AdhocReportingRepositoryEntry entry = REPORTS.remove(id);
			return entry != null ? entry.task : null;
		}

    }
    
	private static final AdhocReportingRepository REPO = new AdhocReportingRepository();
    
    private final String currentUser;
    private static class AdhocReport implements Callable<String> {
    	
    	private final Optional<MetricServerConfiguration> metricConfig;
    	private final Query query;
    	
    	public AdhocReport(final Optional<MetricServerConfiguration> metricConfig, final Query query) {
    		this.metricConfig = metricConfig;
    		this.query = query;
    	}
    	
		@Override
		public String call() throws Exception {
			// Runs on the repository's worker thread; the returned string becomes the Future's
			// value read by getReportResults.
			return new EsClient(metricConfig).execute(query);
		}
    }
        
    public AdhocReporting(final String ident, final String currentUser) {
        super(ident);
        this.currentUser = currentUser;
    }
    
    /**
     * Expects a JSON object with a required "query" string, an optional "method" (default POST)
     * and an optional base64url "path". Any Throwable, including a missing "query" or malformed
     * JSON, is turned into an error reply with a stack trace instead of being thrown.
     */
    public String submitReport(final String elasticsearchJSON) {
		final JSONObject ret = new JSONObject();
		try {
			final JSONObject payload = new JSONObject(elasticsearchJSON);
			// grab the query
			final String reportQueryString = payload.getString("query");
			final ServerSearchQuery reportQuery = new ServerSearchQuery(
					payload.optString("method", "POST"),
					"_search",
					reportQueryString);
			final String pathStr = payload.optString("path", "");
			// An empty path is passed on unchanged rather than decoded.
			final String path = !pathStr.isEmpty() ? utilBase64.base64DecodeUrl(pathStr) : pathStr;
			final Optional<MetricServerConfiguration> metrics = ServiceLocator.createMetricReporter(path);
			// Without a metric server configuration, no job is created and no id is returned.
			if ( !metrics.isPresent() ) {
				ret.put("error", "metric server not configured.");
				return ret.toString();
			}
			final AdhocReport runner = new AdhocReport(metrics, reportQuery);
			final String reportId = REPO.addReport(reportQueryString, runner);
			ret.put("id", reportId);
			ret.put("success", true);
		} catch ( final Throwable t ) {
			ret.put("error", "Invalid report request. " + t);
			ret.put("trace", AppLogger.getStackTrace(t));
		}
		return ret.toString();
    }

    /**
     * "success" here only means the job id was found; "complete" is also true for a cancelled job,
     * so completion says nothing about whether the query worked.
     */
    public String checkReportJob(final String reportId) {
		final JSONObject ret = new JSONObject();
		ret.put("id", reportId);
		final Future<String> reportInfo = REPO.getReport(reportId);
		if ( reportInfo == null ) {
			ret.put("error", "report job " + reportId + " not found.");
			return ret.toString();
		}
		ret.put("complete", reportInfo.isCancelled() || reportInfo.isDone());
		ret.put("success", true);
		return ret.toString();
    }
    
    public String getReportResults(final String reportId ) {
		final JSONObject ret = new JSONObject();
		ret.put("id", reportId);
		// The entry is removed before waiting, so results can be collected only once, even when
		// the query fails.
		final Future<String> reportInfo = REPO.removeReport(reportId);
		if ( reportInfo == null ) {
			ret.put("error", "report job " + reportId + " not found.");
			return ret.toString();
		}
		try {
			// Blocks until the query finishes; a failure inside the task arrives here as
			// ExecutionException.
			final String esResult = reportInfo.get();
			// The query result must parse as a JSON object, or a JSONException is reported as an
			// error.
			final JSONObject query = new JSONObject(esResult);
			ret.put("response", query);
		} catch ( JSONException | InterruptedException | ExecutionException e ) {
			ret.put("error", "Unable to perform report query. " + e);
			ret.put("trace", AppLogger.getStackTrace(e));
			return ret.toString();
		}
		ret.put("success", true);
		return ret.toString();
    }
}
