/*
 * Fetches per-index statistics from the metric server and returns them as parsed IndexInfo
 * entries. call obtains a configuration from an empty config string and an empty cluster name and
 * clears its index. It then runs an IndexStatsQuery through EsClient and hands the raw response to
 * IndexStatsParser. A missing configuration, a server error or malformed JSON each surfaces as a
 * plain Exception.
 */
package unnamed;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Gets the index stats from the metric server.
 */
public class IndexStatsCollector implements Callable<Collection<IndexStatsParser.IndexInfo>> {
    private static final String tag = "IndexStatsCallableImpl";

    @Override
    public Collection<IndexStatsParser.IndexInfo> call() throws Exception {
        final String methodName = "call";

        Optional<MetricServerConfiguration> cfg = ServiceLocator.buildMetricReporter(Optional.of(""), "");
        if ( ! cfg.isPresent()) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(tag, methodName, String.format("No metric server configuration to check data from."));
            }
            throw new Exception("No metric server configuration");
        }

        // Changed before the client is created from cfg, so the client is built from the modified
        // configuration.
        cfg.get().setIndex("");

        EsClient client = new EsClient(cfg);

        try {
            Query indexstats = new IndexStatsQuery();
            if (AppLogger.get().isDebugEnabled()) {
                AppLogger.get().debug(tag, methodName, String.format("Running Query:" + indexstats.getBody()));
            }

            IndexStatsParser parser = new IndexStatsParser();
            parser.parse(client.execute(indexstats));

            return parser.getIndexInfos();
        } catch (EsException | JSONException ex) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(tag, methodName, String.format("ERROR: Unable to query disk usage for es server. " + ex));
            }

            // Both failure kinds are wrapped with the original as cause, so callers handle one
            // Exception type yet can still reach the EsException or JSONException.
            throw new Exception("Unable to query metric server. " + ex, ex);
        }
    }
}
