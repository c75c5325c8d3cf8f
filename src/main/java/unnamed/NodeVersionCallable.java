/*
 * Queries the metric server for its nodes and their versions. call builds a metric reporter
 * configuration through ServiceLocator, sends a CatNodesRequest with HttpQueryClient and parses
 * the reply with CatNodesParser. A missing configuration, or a query or parse that fails, is
 * logged and rethrown as a plain Exception.
 */
package unnamed;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Get the current metric node versions.
 */
public class NodeVersionCallable implements Callable<Collection<CatNodesParser.NodeVersion>> {
    private static final String LOGGER_NAME = "NodeVersionCallableImpl";

    @Override
    public Collection<CatNodesParser.NodeVersion> call() throws Exception {
        final String methodName = "call";
        
        // An empty Optional means no metric server is configured, which stops the call before any
        // request is made.
        final Optional conf = ServiceLocator.buildMetricReporter(Optional.of(""), "");
        if (!conf.isPresent()) {
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(LOGGER_NAME, methodName, 
                        String.format("No metric server configuration to check data from."));
            }
            throw new Exception("No metric server configuration");
        }
        
        HttpQueryClient queryClient = new HttpQueryClient(conf);
        try {
            RestRequest catNodesQuery = new CatNodesRequest();
            if (AppLogger.getLogger().isDebugEnabled()) {
                AppLogger.getLogger().debug(LOGGER_NAME, methodName, String.format("Running Query:" + catNodesQuery.getBody()));
            }
            String catNodesResult = queryClient.execute(catNodesQuery);
            CatNodesParser catNodes = new CatNodesParser();
            return catNodes.parse(catNodesResult);
        } catch (QueryException | JSONException e) {
            // Query and JSON errors are wrapped with the original as the cause, so callers keep
            // the underlying stack trace; other exceptions pass through unwrapped.
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(LOGGER_NAME, methodName, String.format("ERROR: Unable to query node version and usage for es server. " + e));
            }
            throw new Exception("Unable to query metric server. " + e, e);
        }
    }
}
