/*
 * Turns parser progress events into a whole percentage and pushes that same value to both the job
 * and the import status. The finish event is only logged at debug level.
 */
package unnamed;

/**
 * Forwards parser progress to the import status and the job.
 */
public class ImportParserObserver implements LogfileParserListener {

    private final JobMonitorData statusSink;
    private final AbstractJob progressSink;

    public ImportParserObserver(JobMonitorData importProgress, AbstractJob job) {
        this.statusSink = importProgress;
        this.progressSink = job;
    }

    @Override
    public void onProgress(LogfileParserObservationData observation) {
        // bytesRead and bytesTotal must be present as Long values. A missing key fails on unboxing
        // with NullPointerException, and any other type fails with ClassCastException. The value
        // ratioPercent returns is then cast to int.
        int percent = (int) IntParser.ratioPercent((double) (long) observation.getAdditionalInfo().get("bytesRead"),
                (double) (long) observation.getAdditionalInfo().get("bytesTotal"));

        this.progressSink.setPercent(percent);
        this.statusSink.setPercentage(percent);
    }

    @Override
    public void onParsingFinished(boolean completed, ParseStatus status, LogfileParserObservationData observation) {
        if (AppLogger.getLogger().isDebugEnabled()) {
            AppLogger.getLogger().debug("LogfileParserHackImportObserver", "logfileParseComplete", String.format("Import Parser Observation Data: %s", observation));
        }
    }
}
