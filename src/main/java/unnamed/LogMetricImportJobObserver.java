package unnamed;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;

import wc.utils.event.WCEventThread;

/**
 * Listener which monitors log data ingestion into the metric data database.
 *
 */
public class LogMetricImportJobObserver implements LogfileParserListener {
    /**
     * Parse listener that buffers metric events through MetricCache into the sink, and deletes
     * this log file's metric data when parsing fails.
     */
    private static final String             OBSERVER_NAME              = "LogMetricImportJobObserver";

    private final ListenerHost              importMonitor;
    private final EventListener2          metricCollector; // data impacted by this job
    private final EventListener2             metricService; // data impacted by this job
    private final Path                      logFile;
    private final String                    sourceId;

    /**
     * Constructor.
     * 
     * @param logfile   Path to log file being imported
     * @param sourceId  Identifier of the source being imported
     * @param importMonitor Refresher of information about imported metric data
     */
    public LogMetricImportJobObserver(Path logfile, String sourceId, ListenerHost importMonitor) {
        this.logFile = logfile;
        this.metricService = MetricSinkFactory.createSink();
        // The collector hands its buffered data to the service, so on success the collector is
        // reset before the service.
        this.metricCollector = new MetricCache(this.metricService::accept);
        this.sourceId = sourceId;

        this.importMonitor = importMonitor;
    }

    /**
     * Getter for metric collector
     * 
     * @return  event collector instance being used
     */
    public EventListener2 getCollector() {
        return this.metricCollector;
    }

    /**
     * NOOP
     */
    @Override
    public void onProgress(LogfileParserObservationData metadata) {

    }

    /**
     * Notifying function when the file parsing is complete. Revert data ingestion if needed.
     * 
     * @param status        Indication of whether the parsing was succesfully completed
     * @param parseStatus   Parsing exit status of the observation
     * @param metadata      Logfile parsing information
     */
    @Override
    public void onParsingFinished(boolean status, ParseStatus parseStatus, LogfileParserObservationData metadata) {
        final var methodName = "logfileParseComplete";

        if (status) {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(OBSERVER_NAME, methodName, String.format("Succesfully stopping metric collection on %s. %s", this.logFile, parseStatus));
            }

            // flush the metric buffer and reset
            this.metricCollector.reset();
            this.metricService.reset();
        } else {
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(OBSERVER_NAME, methodName, String.format("Reverting metric collection for %s due to %s.", this.logFile, parseStatus));
            }

            // flush the metric buffer and reset
            this.metricService.reset();

            // wait before deleting the imported data
            SystemUtils.sleepQuietly(10_000l);

            // On failure clear out any metric information available for this log file
            final var task = new DeleteLogDataTask(this.logFile, Optional.empty(), this.sourceId);

            // If the deletion fails, report it and queue an event
            try {
                // Deletion is keyed by the log file path and the source id; no further option is
                // passed.
                task.call();

                // Make sure the metric data is actually deleted
                final var deletionSet = new HashSet<String>(1);
                deletionSet.add(this.logFile.toString());

                // Checks, through the same monitor, that the single deleted path no longer shows
                // up.
                new LogMetricDeleteVerifierJob(this.importMonitor, deletionSet).performJob();
            } catch (Exception e) {
                // Failures in deletion or verification are reported and queued as an event, not
                // rethrown to the parser.
                ErrorReporter.getInstance().report("metric", ErrorReporter.LogLevel.ERROR, String.format("ERROR: Exception occurred while deleting metric log data of %s. %s", this.logFile, e));
                WCEventThread.getInstance().queueEvent(new MetricDataDeleteExceptionEvent(this.logFile.toString(), e));
            }
        }
    }
}
