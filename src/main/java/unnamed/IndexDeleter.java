/*
 * Removes an index's local metric files, then runs a delete query on the metric server configured
 * for that server name and index, returning the server's response. File removal errors are logged
 * and do not stop the server query, while server or JSON errors are logged and rethrown.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Deletes the metric files of an index and runs the delete query on the metric server.
 */
public class IndexDeleter implements Callable<String> {
    private static final String loggerName = "DeleteIndexCallableImpl";
    
    private final String indexName;
    private final Path directory;
    private final Optional<String> serverName;

    public IndexDeleter(Optional<String> name, String index, String dir) {
        serverName = name;
        indexName = index;
        directory = Paths.get(dir);
    }

    @Override
    public String call() throws Exception {
        final String method = "call";

        // A missing configuration returns an error string instead of throwing, so callers must
        // inspect the returned text.
        final Optional<MetricServerConfiguration> server = ServiceLocator.buildMetricReporter(serverName, indexName);
        if (!server.isPresent()) {
            // not configured to publish to metric server.
            if (AppLogger.get().isInfoEnabled()) {
                AppLogger.get().info(loggerName, method, String.format("No metric server configuration to delete data of index %s from.", indexName));
            }
            return "ERROR: No metric configuration";
        }

        final EsClient client = new EsClient(server);
        try {
            // The glob matches entries named indexName followed by a dash and anything, so index
            // "abc" matches "abc-1" but not "abc" or "abcd-1".
            try (final DirectoryStream<Path> entries = Files.newDirectoryStream(directory, indexName + "-*")) {
                for (Path entry : entries) {
                    // An IOException on one file ends the loop, leaving the remaining files in
                    // place, and goes to the catch below.
                    Files.delete(entry);
                    if (AppLogger.get().isInfoEnabled()) {
                        AppLogger.get().info(loggerName, method, String.format("Deleted metric file %s", entry));
                    }
                }
            }
            catch ( IOException ex ) {
                if (AppLogger.get().isErrorEnabled()) {
                    AppLogger.get().error(loggerName, method, String.format("ERROR: During metric directory file deletion. " + ex));
                }            
            }

            final Query dq = new DeleteLogConfigQuery();
            if (AppLogger.get().isDebugEnabled()) {
                AppLogger.get().debug(loggerName, method, String.format("Running Query:" + dq.getBody()));
            }
            final String response = client.execute(dq);
            if (AppLogger.get().isDebugEnabled()) {
                AppLogger.get().debug(loggerName, method, String.format("Delete Log Config Response:" + response));
            }

            // The server's response is returned as is, unparsed.
            return response;
        }
        catch (EsException | JSONException ex) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(loggerName, method, String.format("ERROR: Unable to delete data es server. " + ex));
            }
            throw ex;
        }
    }
}
