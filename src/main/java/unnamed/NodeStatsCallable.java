/*
 * Fetches node statistics from the configured metric server and returns them as parsed NodeInfo
 * entries. It looks up the reporter connection, sends a NodesStatsRequest through HttpQueryClient
 * and hands the response to NodeInfoParser; a missing connection, a query failure or malformed
 * JSON all surface as a plain Exception from call.
 */
package unnamed;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Implementation of the NodeStatsCallable used for querying Elasticsearch nodes
 * for storage information.
 *
 */
public class NodeStatsCallable implements Callable<Collection<NodeInfoParser.NodeInfo>> {
    /** Log tag used for logging from this class, can be used for viewing log of this class only. */
    private static final String LOG_TAG = "NodeStatsCallableImpl";

    @Override
    public Collection<NodeInfoParser.NodeInfo> call() throws Exception {
        final String methodName = "call";
        // Empty strings are passed as the lookup arguments; an empty result means no metric server
        // is configured and the call fails at once.
        final Optional connectionOptional = ServiceLocator.buildMetricReporter(Optional.of(""), "");
        if(!connectionOptional.isPresent()){
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_TAG, methodName, String.format("No metric server configuration to check data from."));
            }
            throw new Exception("No metric server configuration");
        }

        final HttpQueryClient httpClient = new HttpQueryClient(connectionOptional);

        try {
            final RestRequest request = new NodesStatsRequest();
            if(AppLogger.getInstance().isDebugEnabled()){
                AppLogger.getInstance().debug(LOG_TAG, methodName, String.format("Running Query:"
                                + request.getBody()));
            }
            final NodeInfoParser parser  = new NodeInfoParser();
            parser.parse(httpClient.execute(request));
            return parser.getNodes();
        } catch ( QueryException | JSONException e ) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(LOG_TAG, methodName, String.format("ERROR: Unable to query disk usage for es server. " + e));
            }
            // The original exception is kept as the cause as well as appended to the message.
            throw new Exception("Unable to query metric server. " + e, e);
        } 
    }
}
