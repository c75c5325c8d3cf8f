/*
 * Builds a delete query for one log path and runs it against the metric server, returning the
 * server's response text. call looks up a server configuration from the stored config string and
 * cluster name. If none is found, it returns an error string without contacting the server.
 * Otherwise it sends a DeleteLogQuery built from the source and the path. Server and JSON failures
 * are logged at error level and rethrown unchanged.
 */
package unnamed;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Deletes the data of a log from the metric server.
 */
public class DeleteLogDataTask implements Callable<String> {
    private static final String tag = "DeleteLogDataCallableImpl";
    private final Path path;
    private final String clusterName;
    private final Optional<String> serverConfig;
    /**
     * Passed as the first argument to DeleteLogQuery; it stays "source" unless setSource is called
     * before call.
     */
    private String source = "source";

    public DeleteLogDataTask(Path path, Optional<String> serverConfig, String clusterName) {
        this.path = path;
        this.clusterName = clusterName;
        this.serverConfig = serverConfig;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String call() throws Exception {
        final  String methodName = "call";

        Optional<MetricServerConfiguration> cfg = ServiceLocator.buildMetricReporter(serverConfig, clusterName);

        // A missing configuration is reported as a returned string, not an exception, so callers
        // must inspect the result text to tell this failure from a real server response.
        if ( ! cfg.isPresent()) {
            if (AppLogger.get().isInfoEnabled()) {
                AppLogger.get().info(tag, methodName, String.format("No metric server configuration to delete data of %s from.", path.toString()));
            }
            return "ERROR: No metric configuration";
        }

        EsClient client = new EsClient(cfg);
        try {
            // The path goes into the query in its string form, so the same file written with a
            // different path string is a different query.
            Query query = new DeleteLogQuery(source, path.toString());
            if (AppLogger.get().isDebugEnabled()) {
                AppLogger.get().debug(tag, methodName, String.format("Running Query:" + query.getBody()));
            }
            String res = client.execute(query);
            if (AppLogger.get().isInfoEnabled()) {
                AppLogger.get().info(tag, methodName, String.format("Delete Log Response:" + res));
            }
            return res;
        } catch (EsException ex) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(tag, methodName, String.format("ERROR: Unable to delete data es server. " + ex));
            }
            // Rethrown as is, so callers see the original EsException type rather than a wrapper.
            throw ex;
        } catch (JSONException e) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(tag, methodName, String.format("ERROR: Unable to delete data es server. " + e));
            }
            throw e;
        }
    }
}
