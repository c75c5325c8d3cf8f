/*
 * Queries the metric server for metric data entries and returns them parsed as LogInfo records.
 * The cluster and server are fixed at construction. A config path and network mode can be set
 * before call, and WEB is the mode when neither useVpn nor useO365 is called. call resolves the
 * server configuration, builds the query, applies the mode, runs it and parses the response with
 * LogInformationParser. A missing configuration throws, while server or JSON errors are logged and
 * yield an empty collection.
 */
package unnamed;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Gets the metric data entries from the metric server.
 */
public class MetricDataViewer implements Callable<Collection<LogInformationParser.LogInfo>> {
    private static final String tag = "MetricDataViewerCallableImpl";
    private final Optional<String> clusterName;
    private Optional<Path> configPath = Optional.empty() ;
    private final String serverName;
    private MetricDataQuery.NetworkPath mode = MetricDataQuery.NetworkPath.WEB;

    /**
     * Without a cluster name, the configuration lookup receives an empty Optional.
     */
    public MetricDataViewer(String serverName) {
        this.serverName = serverName;
        this.clusterName = Optional.empty();
    }

    public MetricDataViewer(Optional<String> clusterName, String serverName) {
        this.clusterName = clusterName;
        this.serverName = serverName;
    }

    /**
     * Returns this so it can be chained directly onto a constructor.
     */
    public MetricDataViewer withConfigPath(Path configPath) {
        this.configPath = Optional.of(configPath);
        return this;
    }

    /**
     * useVpn and useO365 overwrite the same field, so whichever is called last before call decides
     * the mode.
     */
    public void useVpn() {
        mode = MetricDataQuery.NetworkPath.VPN;
    }

    public void useO365() {
        mode = MetricDataQuery.NetworkPath.O365;
    }

    @Override
    public Collection<LogInformationParser.LogInfo> call() throws Exception {
        final String methodName = "call";

        Optional<MetricServerConfiguration> cfg = ServiceLocator.buildMetricReporter(clusterName, serverName);
        if ( ! cfg.isPresent()) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(tag, methodName, String.format("No metric server configuration to check data from."));
            }
            throw new Exception("No metric server configuration");
        }

        EsClient client = new EsClient(cfg);

        try {
            MetricDataQuery metricdata;

            // With a config path the query is built from that path; otherwise the no-argument
            // constructor is used.
            if (configPath.isPresent()) {
                metricdata = new MetricDataQuery(configPath.get());
            } else {
                metricdata = new MetricDataQuery();
            }

            // Applied after construction so the chosen mode holds for both kinds of query.
            metricdata.setFile(mode);

            if (AppLogger.get().isDebugEnabled()) {
                AppLogger.get().debug(tag, methodName, String.format("Running Query:" + metricdata.getBody()));
            }

            LogInformationParser parser = new LogInformationParser();
            String content = client.execute(metricdata);

            parser.parse(content);

            return parser.getLogInfos();

        } catch (EsException | JSONException ex) {
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(tag, methodName, String.format("ERROR: Unable to view data on es server. " + ex));
                // The cause gets its own log line only when one exists, which avoids calling
                // toString on null.
                if (ex.getCause() != null) {
                    AppLogger.get().error(tag, methodName, String.format("ERROR: Unable to view data on es server Root Cause. " + ex.getCause().toString()));
                }
            }
        }

        // Reached only after a server or JSON error was caught; the returned empty set is
        // immutable, so callers must not add to it.
        return Collections.emptySet();
    }
}
