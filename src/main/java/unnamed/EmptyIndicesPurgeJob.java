/*
 * Finds metric indices whose document count is zero and deletes them in one request. performJob
 * asks IndexStatsCollector for per-index statistics and keeps the names of the empty ones. It logs
 * the counts at info level and every index at debug level, then hands the names to
 * DeleteIndicesTask. Any failure is reported and logged, and the job still returns true.
 */
package unnamed;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Deletes the metric indices that hold no documents.
 */
public class EmptyIndicesPurgeJob extends AbstractJob {
    private static final String JOB_NAME = "EmptyIndicesPurgeJob";
    
    public EmptyIndicesPurgeJob() {
        super(JobDefaults.getVerifyMetricDataType(), 0);
        setDescription("Purging empty indices job.");
    }

    @Override
    public boolean performJob() {
        final String methodName = "performJob";
        final IndexStatsCollector indexInfo = new IndexStatsCollector();
        try {
            final Collection<IndexStatsParser.IndexInfo> indices = indexInfo.call();
            // Collecting into a set drops duplicate names, so an index listed twice is deleted
            // once; for example, stats for a, b and c with counts 0, 5 and 0 give the set {a, c}.
            final Collection<String> indicesToDelete = indices.stream()
                    .filter(i -> i.getDocsCount() == 0)
                    .map(i -> i.getIndexName())
                    .collect(Collectors.toSet());
            
            if (AppLogger.getLogger().isInfoEnabled()) {
                AppLogger.getLogger().info(JOB_NAME, methodName, 
                        String.format("%s Indices found. with %s empty", indices.size(), indicesToDelete.size()));
            }
            if (AppLogger.getLogger().isDebugEnabled()) {
                indices.stream().forEachOrdered(i -> AppLogger.getLogger().debug(JOB_NAME, methodName, i.toString()));
            }
            
            // Skipping the delete when the set is empty means no request is sent without index
            // names.
            if (!indicesToDelete.isEmpty()) {
                final DeleteIndicesTask deleteTask = new DeleteIndicesTask(indicesToDelete);
                final String result = deleteTask.call();
                
                if (AppLogger.getLogger().isInfoEnabled()) {
                    AppLogger.getLogger().info(JOB_NAME, methodName, 
                            String.format("Response from deleting %s indices: %s", indicesToDelete, result));
                }
            }
            
        } catch (final Exception e) {
            // Every exception from collecting or deleting ends here, so one failed step stops the
            // rest of the run but never reaches the caller.
            ErrorReporter.getInstance().logError("system", ErrorReporter.LogLevel2.LEVEL_INFO, "ERROR: Unable to check empty indices. " + e);
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(JOB_NAME, methodName, 
                        String.format("ERROR: Unable to check empty indices. %s", e));
                AppLogger.getLogger().error(JOB_NAME, methodName, e);
            }
        }
        // True is returned even after a caught failure, so the result does not show whether
        // anything was deleted.
        return true;
    }
}
