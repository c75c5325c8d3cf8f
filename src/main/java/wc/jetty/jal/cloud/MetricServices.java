/*
 * Tracks metric servers and the background upgrade or restart tasks run against them, and reports
 * both as JSON strings. getStatus queries node versions and stores each node in a one-hour cache
 * keyed by id. It marks each node as primary, needing an update, updating or in error, using a
 * five-minute task cache that the run methods fill. runMetricServerUpdate and
 * runMetricServerRestart submit work to a three-thread pool and register the future under the node
 * id, and a restart needs getStatus to have cached the node first. Both caches are static and
 * shared by every instance, while each instance owns its own pool.
 */
package wc.jetty.jal.cloud;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.NodeUpgradeCallable;
import unnamed.NodeVersionCallable;
import unnamed.NodeRestartCallableImpl;
import unnamed.FilebeatVersionGetter;
import unnamed.CatNodesParser;
import unnamed.UpgradeResult;

import wc.cf.server.KioskUpgradeCallableImpl;

public class MetricServices {
	/**
	 * Target version that each node's and the Filebeat module's reported version is checked
	 * against by isUpgradeRequired; it is also passed to the upgrader.
	 */
	private static final String CURRENT_METRIC_VERSION = "7.16.4";

	/**
	 * Pairs a node id with the future of the upgrade or restart submitted for it, so getStatus can
	 * match tasks to nodes that did not answer the version query.
	 */
	private static class MetricServerUpdate {
		private final String nodeId;
		private final Future<Collection<UpgradeResult>> task;
		
		public MetricServerUpdate(String nodeId, Future<Collection<UpgradeResult>> task) {
			this.nodeId = nodeId;
			this.task = task;
		}
	}
	
	/**
	 * Entries expire five minutes after the last access, so a task that is still being polled
	 * stays visible.
	 */
	private static final Cache<String, MetricServerUpdate> METRIC_SERVER_UPDATE_TASK_CACHE = CacheBuilder.newBuilder()
			.expireAfterAccess(5, TimeUnit.MINUTES)
			.build();
	
	/**
	 * Node details by id, rewritten by each successful query and expiring an hour after the write;
	 * restart reads the IP from here.
	 */
	private static final Cache<String, CatNodesParser.NodeVersion> METRIC_SERVERS = CacheBuilder.newBuilder()
			.expireAfterWrite(1, TimeUnit.HOURS)
			.build();
	
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	
	public String getStatus() {
		final JSONObject response = new JSONObject();
		final JSONArray servers = new JSONArray();

		final Collection<CatNodesParser.NodeVersion> metricServers = new ArrayList<CatNodesParser.NodeVersion>();
		// The node whose ip equals this property, or the loopback address if it is unset, is
		// reported as primary.
		final String metricHost = System.getProperty("wc.reporter.metric.esserver.name", "127.0.0.1");
		
		try {
			metricServers.addAll(new NodeVersionCallable().call());
			
			// Sorted case-insensitively by name; the map step caches each node before converting
			// it, and forEachOrdered keeps that sorted order in the output array.
			metricServers.stream()
				.sorted((s1, s2) -> String.CASE_INSENSITIVE_ORDER.compare(s1.getName(), s2.getName()))
				.map((s) -> {
					METRIC_SERVERS.put(s.getId(), s);
					return s.toJson();
				})
				.forEachOrdered(s -> {
					MetricServerUpdate update = METRIC_SERVER_UPDATE_TASK_CACHE.getIfPresent(s.getString("id"));
					s.put("primary", metricHost.equals(s.optString("ip")));
					s.put("update", NodeUpgradeCallable.isUpgradeRequired(CURRENT_METRIC_VERSION, s.getString("version")));
					s.put("updating", update != null && !update.task.isDone() && !update.task.isCancelled());
					s.put("error", false);
					
					// A task that is no longer running is dropped once its node has answered
					// again, so the next status call no longer reports it.
					if(!s.getBoolean("updating") && update != null)
						METRIC_SERVER_UPDATE_TASK_CACHE.invalidate(s.getString("id"));
					
					servers.put(s);
				});
		} catch (final Exception e) {
			// If the query throws, metricServers stays empty, so the block below lists every
			// tracked node that is still in the one-hour cache.
			response.put("error", String.format("ERROR: Unable to get metric server version. %s", e));
		}
		
		// Servers with a known update task that did not answer the version query (e.g. still restarting)
		METRIC_SERVER_UPDATE_TASK_CACHE.asMap()
				.values()
				.stream()
				.filter(e -> {
					return !metricServers.stream().anyMatch(s -> s.getId().equals(e.nodeId));
				}).filter(e -> {
					// Only nodes still in the one-hour cache can be shown, since their details
					// come from there.
					return METRIC_SERVERS.getIfPresent(e.nodeId) != null;
				})
				.forEachOrdered(e -> {
					final JSONObject s = METRIC_SERVERS.getIfPresent(e.nodeId).toJson();
					s.put("update", NodeUpgradeCallable.isUpgradeRequired(CURRENT_METRIC_VERSION, s.getString("version")));
					s.put("primary", metricHost.equals(s.optString("ip")));
					
					// A running task means the node is mid-update or mid-restart; a finished task
					// whose node still did not answer is reported as an error with the task's
					// result text.
					if(!e.task.isDone() && !e.task.isCancelled()) {
						s.put("updating", e.task != null && !e.task.isDone() && !e.task.isCancelled());
						s.put("error", false);
					} else {
						s.put("error", true);
						
						String msg = "";
						
						try {
							msg = e.task.get().toString();
						} catch(InterruptedException | ExecutionException ex) {
							msg = "Unable to get update results. " + ex;
						}
						
						s.put("msg", String.format("ERROR: Service did not restart after update. %s", msg));
					}
					
					servers.put(s);
				});

		response.put("servers", servers);
		
		final JSONArray modules = new JSONArray();
		
		try {
			// The Filebeat module is checked against the same target version; a failure is logged
			// only when the logger is enabled and leaves modules empty.
			final JSONObject status = new FilebeatVersionGetter().call().toJson();
			status.put("update", NodeUpgradeCallable.isUpgradeRequired(CURRENT_METRIC_VERSION, status.getString("version")));
			modules.put(status);
		} catch (Exception e) {
			if(AppLogger.getInstance().isEnabled()) {
				AppLogger.getInstance().logError("MetricServices", "getStatus", String.format("ERROR: Unable to get Module status. %s", e));
				AppLogger.getInstance().logException("MetricServices", "getStatus", e);
			}
		}

		response.put("modules", modules);
		
		return response.toString();
	}
	
	public String checkMetricServerUpdateProgress(final String nodeId) {
		final JSONObject response = new JSONObject();
		final MetricServerUpdate update = METRIC_SERVER_UPDATE_TASK_CACHE.getIfPresent(nodeId);
		
		// A node with no tracked task, never started or already expired, counts as complete.
		if(update == null) {
			response.put("msg", "No update task running.");
			response.put("complete", true);
		} else {
			response.put("complete", update.task.isDone() || update.task.isCancelled());
		}
		
		// success is true in every branch; progress is carried by complete.
		response.put("success", true);
		return response.toString();
	}
	
	public String runMetricServerUpdate(final String nodeId) {
		final JSONObject response = new JSONObject();
		MetricServerUpdate update = METRIC_SERVER_UPDATE_TASK_CACHE.getIfPresent(nodeId);
		
		// Allows at most one running task per node id; a finished task is replaced by the new
		// future.
		if(update != null && !update.task.isDone() && !update.task.isCancelled()) {
			response.put("error", "Task is already running.");
		} else {
			final NodeUpgradeCallable upgrader = new NodeUpgradeCallable(CURRENT_METRIC_VERSION, nodeId);
			final Future<Collection<UpgradeResult>> task = executor.submit(upgrader);
			METRIC_SERVER_UPDATE_TASK_CACHE.put(nodeId, new MetricServerUpdate(nodeId, task));
			response.put("success", true);
		}
		
		return response.toString();
	}

	public String runMetricServerRestart(final String nodeId) {
		final JSONObject response = new JSONObject();
		MetricServerUpdate update = METRIC_SERVER_UPDATE_TASK_CACHE.getIfPresent(nodeId);
		
		if(update != null && !update.task.isDone() && !update.task.isCancelled()) {
			response.put("error", "Task is already running.");
		} else {
			final CatNodesParser.NodeVersion s = METRIC_SERVERS.getIfPresent(nodeId);
			// A restart needs the node's IP, which only getStatus caches, so getStatus must have
			// run within the last hour.
			if(s == null) {
				response.put("error", "Unknown node. Refresh the status and try again.");
				return response.toString();
			}
			final NodeRestartCallableImpl restarter = new NodeRestartCallableImpl(s.getIp());
			final Future<Collection<UpgradeResult>> task = executor.submit(restarter);
			// Restarts share the update task cache, so they block updates for the same node and
			// show as updating in getStatus.
			METRIC_SERVER_UPDATE_TASK_CACHE.put(nodeId, new MetricServerUpdate(nodeId, task));
			response.put("success", true);
		}
		
		return response.toString();
	}
	
	@Deprecated
	public static String runKioskUpgrade(final String filename) {
		final JSONObject response = new JSONObject();
		// Runs synchronously on the caller's thread and falls back to a fixed jar name when
		// filename is null; success is set without checking anything from run.
		final KioskUpgradeCallableImpl upgrader = new KioskUpgradeCallableImpl((null != filename) ? filename : "kiosk-1.1.0.jar");
		upgrader.run();
		response.put("success", true);
		
		return response.toString();
	}
}
