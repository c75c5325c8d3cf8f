/*
 * Pages through search results with a scroll cursor. The first fetchPage sends the query with a
 * scroll parameter added to its path and saves the _scroll_id from the reply. Later calls ignore
 * their argument, post the saved id to _search/scroll and replace it with the id each reply
 * returns. close deletes the current scroll. Nothing clears the id, so one instance follows one
 * cursor.
 */
package unnamed;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class PagedQueryClient {
	private static final String LOG_NAME = "PagedQueryClient";
	
	private final ExecutorFactory executorFactory;
	private final Optional<MetricServerConfiguration> options;
	/**
	 * A copy of the server and port with an empty index, so scroll and delete requests go to the
	 * same server without the search index.
	 */
	private Optional<MetricServerConfiguration> scrollOptions = Optional.empty();
	/**
	 * Keep-alive value sent with every page request. The two-argument constructor reads it from
	 * wc.reporter.metric.scrolltime, defaulting to "2m".
	 */
	private String scrollTime;
	private Optional<String> scrollId = Optional.empty();
	
	public PagedQueryClient(ExecutorFactory executorFactory, Optional<MetricServerConfiguration> options) {
		this(executorFactory, options, System.getProperty("wc.reporter.metric.scrolltime", "2m"));
	}
	
	public PagedQueryClient(ExecutorFactory executorFactory, Optional<MetricServerConfiguration> options, String scrollTime) {
		this.executorFactory = executorFactory;
		this.options = options;
		this.scrollTime = scrollTime;
		this.options.ifPresent(o->{
			var scrollOptions = new MetricServerConfiguration();
			scrollOptions.setServer(o.getServer());
			scrollOptions.setPort(o.getPort());
			scrollOptions.setIndex("");
			this.scrollOptions = Optional.of(scrollOptions);
		});
	}
	
	private Optional<String> parseScrollId(String response) {
		// optString does not return null for a missing key, so this Optional is present whenever
		// the reply parses. A reply that is not JSON throws JSONException.
		return Optional.ofNullable(new JSONObject(response).optString("_scroll_id"));
	}
	
	/* 
	 * Get the first page of results. Sets scroll id 
	 */
	private String fetchFirstPage(Query query) throws QueryException {
		// ScrollIdOverrideRequest adds scroll=<scrollTime> to the query's path, which opens the
		// cursor for later pages.
		var pageOneResults = executorFactory.createExecutor(options).execute(new ScrollIdOverrideRequest(query, scrollTime));
		scrollId = parseScrollId(pageOneResults);
		if (AppLogger.getLogger().isDebugEnabled()) {AppLogger.getLogger().debug(LOG_NAME, "getFirstPage", String.format("New Scroll ID (%s)", scrollId));}
		return pageOneResults;
	}
	
	/* 
	 * Get subsequent pages. Resets scroll id after call.
	 */
	private String fetchNextPage() throws QueryException {
		var executor = executorFactory.createExecutor(scrollOptions);
		// fetchPage calls this only when scrollId is present, so the orElse fallback is not
		// reached through fetchPage.
		var scrollRequest = new ScrollBatchQuery(scrollId.orElse(""));
		scrollRequest.setScrollWindow(scrollTime);
		var nextPageResults = executor.execute(scrollRequest);
		var newScrollId = parseScrollId(nextPageResults);
		// Logs only when the returned id differs from the previous one.
		newScrollId.ifPresent(p->{
			if (!scrollId.isPresent() || !p.equals(scrollId.get())) {
				if (AppLogger.getLogger().isDebugEnabled()) {AppLogger.getLogger().debug(LOG_NAME, "getNextPage", String.format("Continuing Scroll ID (%s)", p));}
			}
		});
		//Set new scroll id
		scrollId = newScrollId; 
		return nextPageResults;
	}
	
	public void close() {
		var executor = executorFactory.createExecutor(scrollOptions);
		try {
			// scrollId.get() throws NoSuchElementException if no page has been fetched, and that
			// exception is not among those caught below.
			executor.execute(new DeleteScrollQuery(scrollId.get()));
			if (AppLogger.getLogger().isDebugEnabled()) {AppLogger.getLogger().debug(LOG_NAME, "close", String.format("Closed Scroll ID (%s)", scrollId.get()));}
		} catch (QueryException | JSONException e) {
			// Delete failures are logged rather than thrown, so a QueryException or JSONException
			// never reaches the caller of close.
			if (AppLogger.getLogger().isErrorEnabled()) {AppLogger.getLogger().error(LOG_NAME, "close", String.format("ERROR: Unable to delete scroll %s. %s", scrollId.get(), e));}
		}
		
	}
	
	public String fetchPage(Query query) throws QueryException {
		// Whether scrollId is present picks the branch. It is empty before the first call, so the
		// first call runs the query and every later call continues the scroll.
		if (!scrollId.isPresent()) {
			return fetchFirstPage(query);
		} else {
			return fetchNextPage();
		}
	}

}
