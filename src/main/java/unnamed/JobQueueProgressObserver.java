/*
 * Forwards a parser's progress fraction, as a whole percentage, to both a job monitor and a job.
 * It forces both to 100 when parsing completes and keeps the success flag for wasSuccessful to
 * return later.
 */
package unnamed;

/**
 * A convenience implementation of a "progress bar" observer that forwards
 * progress events to an import progress and a job's percentage.
 *
 */
public class JobQueueProgressObserver implements ParserObserver {

    private final JobMonitorData jobProgress;
    private final AbstractJob jobStatus;
    private boolean succeeded = false;

    public JobQueueProgressObserver( JobMonitorData jobProgress, AbstractJob jobStatus) {
        this.jobProgress = jobProgress;
        this.jobStatus = jobStatus;
    }

    @Override
    public void onProgress(ParserObservationSnapshot data) {
        // The fraction from 0.0 to 1.0 is scaled and then truncated toward zero, so 0.257 becomes
        // 25.
        int percent = new Double(data.getPercentComplete()*100).intValue();
        jobProgress.setPercentage(percent);
        jobStatus.setPercent(percent);
    }

    @Override
    public void onComplete(boolean success, ParserObserver.ParseOutcome outcome, ParserObservationSnapshot data) {
        // Both are set to 100 even when success is false, so a failed parse also shows as
        // complete.
        jobProgress.setPercentage(100);
        jobStatus.setPercent(100);
        this.succeeded = success;
        if ( AppLogger.get().isInfoEnabled() )
            AppLogger.get().info(JobQueueProgressObserver.class.getSimpleName(), "parseComplete", String.format("Final Parser Observation Data (outcome=%s) (success=%s): %s", outcome, success, data));
    }

    public boolean wasSuccessful() {
        return succeeded;
    }

}
