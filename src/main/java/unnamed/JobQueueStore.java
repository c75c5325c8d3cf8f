package unnamed;

/**
 * What a job queue thread polls for work of its queue type (see JobQueueLocation).
 */
public interface JobQueueStore
{
	AbstractJob getNextJob( int queueType ) throws InterruptedException;

	boolean isJobAvailable( int queueType ) throws InterruptedException;
}
