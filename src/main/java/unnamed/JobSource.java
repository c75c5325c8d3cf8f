package unnamed;

/**
 * The job queue as a source of jobs for its local and remote threads.
 */
public interface JobSource extends JobQueueStore
{
}
