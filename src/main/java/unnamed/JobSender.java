package unnamed;

import java.util.concurrent.BlockingQueue;

/**
 * Post requests to the message queue. Provides the names of the job (used by worker to get implementation back)
 *
 */
public interface JobSender {

	/**
	 * Return the JobName providing which Task implementation to be returned
	 * @return JobName with the name to return
	 */
	public JobName getTask();

	/**
	 * Set queue to link with.
	 * @param queue Blocking queue used to process jobs
	 * @return <code>true</code> if queue set, otherwise <code>false</code>
	 */
	public boolean setQueue(BlockingQueue<QueuedRequest> queue);

	/**
	 * Detach the queue from the sender. Unlinks from queue so can no longer post requests
	 * @return <code>true</code> if queue detached, otherwise <code>false</code>
	 */
	public boolean detachQueue();

	/**
	 * Post a message to the Queue with the default JobName object
	 * @param callback Issues callback when run
	 * @return <code>true</code> if successfully posted, otherwise <code>false</code>
	 */
	public boolean post(JobCallback callback);

	/**
	 * Post request to the Queue with a do-nothing callback
	 * @param name JobName with the task to request
	 * @return <code>true</code> if successfully posted, otherwise <code>false</code>
	 */
	public boolean post(JobName name);

	/**
	 * Post request to the Queue
	 * @param name JobName with the task to request
	 * @param callback Issues callback when run
	 * @return <code>true</code> if successfully posted, otherwise <code>false</code>
	 */
	public boolean post(JobName name, JobCallback callback);

	/**
	 * Reset the posted flag so actions can be posted again
	 */
	public void resetPosted();
}
