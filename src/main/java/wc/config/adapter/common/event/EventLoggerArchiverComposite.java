/*
 * Stores each metric log event as a JSON document in an index on the metric server. accept looks
 * up the server configuration, opens a report client for this one call, serializes the event with
 * a mapper bound to the system time zone, and indexes it under the event's id. A missing
 * configuration is logged and the event skipped, and failures inside the store step are logged
 * rather than rethrown to the caller.
 */
package wc.config.adapter.common.event;

import com.wc.reporter.metric.client.ReportClient;

import java.time.ZoneId;
import java.util.Optional;
import java.util.function.Consumer;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.xcontent.XContentType;

import unnamed.AppLogger;
import unnamed.ServiceLocator;
import unnamed.JsonMapperFactory;
import unnamed.MetricServerConfiguration;

public class EventLoggerArchiverComposite implements Consumer<MetricLogEvent> {
    private static final String CURRENT_CLASS_NAME = EventLoggerArchiverComposite.class.getSimpleName();
    private static final String STORED_EVENTLOG_INDEX = ".wc_eventlog";

    @Override
    public void accept(MetricLogEvent r) {
        String method = "accept";
        Optional<MetricServerConfiguration> configurationSnapshot = ServiceLocator.createMetricReporter("");
        // Without a configuration there is no server to connect to, so the event is reported as an
        // error and dropped.
        if (!configurationSnapshot.isPresent()) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, method, String.format("No metric server configuration to store event log (%s).", r));
            }
            return;
        }

        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(CURRENT_CLASS_NAME, method, String.format("Storing event (%s)", r));
        }

        // The client is created per event and closed by try-with-resources after the single index
        // call; the timeout value is 10 * 60 * 1000 = 600,000.
        try (final ReportClient reportClient = ReportClient.builder().addMasterMetric(configurationSnapshot.get().getServer(), configurationSnapshot.get().getPort(), "http").setTimeout(10 * 60 * 1000).build()) {
            String jsonResult = JsonMapperFactory.forZone(ZoneId.systemDefault()).writeValueAsString(r);
            if (AppLogger.getInstance().isTraceEnabled()) {
                AppLogger.getInstance().info(CURRENT_CLASS_NAME, method, String.format("Insert new metric log event to %s: %s", STORED_EVENTLOG_INDEX, jsonResult));
            }

            // Immediate refresh makes the document searchable once the call returns; because the
            // event id is the document id, a second event with the same id replaces the first.
            IndexRequest indexRequest = new IndexRequest(STORED_EVENTLOG_INDEX).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).id(r.getId()).source(jsonResult, XContentType.JSON);
            IndexResponse indexResponse = reportClient.performIndex(indexRequest);

            if (AppLogger.getInstance().isTraceEnabled()) {
                AppLogger.getInstance().info(CURRENT_CLASS_NAME, method, String.format("Insert new metric log event: %s", indexResponse));
            }
        } catch (Throwable t) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, method, String.format("ERROR: While storing metric log event %s. %s", r, t));
            }
        }
    }
}
