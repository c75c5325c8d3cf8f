package unnamed;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Deletes indices.
 */
public class DeleteIndicesTask implements Callable<String> {
    /**
     * The tag and method name only label log lines; they do not affect what is deleted.
     */
    private static final String tag = "DeleteIndicesCallableImpl";
    private final Collection<String> indices;
    public DeleteIndicesTask(Collection<String> indices) {
        this.indices = indices;
    }

    @Override
    public String call() throws Exception {
        final  String methodName = "call";

        Optional<MetricServerConfiguration> cfg = ServiceLocator.createMetricReporter("");

        if ( ! cfg.isPresent()) {
            if (AppLogger.get().isInfoEnabled()) {
                AppLogger.get().info(tag, methodName, String.format("No metric server configuration to delete data of %d indices.", indices.size()));
            }
            // Returns error text instead of throwing, so callers must inspect the result to tell
            // this from success.
            return "ERROR: No metric configuration";
        }

        // The config is changed before the client is built from it, so the client sees the changed
        // index.
        cfg.get().setIndex("");

        EsClient client = new EsClient(cfg);
        StringBuilder retval = new StringBuilder();
        try {
            for (String index : indices) {
                Query query = new DeleteIndexQuery(index);
                if (AppLogger.get().isDebugEnabled()) {
                    AppLogger.get().debug(tag, methodName, String.format("Running Query Path:" + query.getPath()));
                }
                // The first failing index stops the loop. Indices already deleted stay deleted,
                // and their collected responses are discarded when the exception is rethrown.
                String res = client.execute(query);
                if (AppLogger.get().isDebugEnabled()) {
                    AppLogger.get().debug(tag, methodName, String.format("Delete Log Config Response:" + res));
                }
                // One response per index, each ending in a newline, in the collection's iteration
                // order. An empty collection returns an empty string.
                retval.append(res).append("\n");
            }
            return retval.toString();
        } catch (EsException ex) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(tag, methodName, String.format("ERROR: Unable to delete data es server. %s. Cause: %s", ex, ex.getCause()));
            }
            throw ex;
        } catch (JSONException e) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(tag, methodName, String.format("ERROR: Unable to delete data es server. %s. Cause: %s", e, e.getCause()));
            }
            throw e;
        }
    }
}
