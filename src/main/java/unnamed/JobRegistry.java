package unnamed;

import java.util.Set;

/**
 * Registry for keeping track of all the jobs and job senders.
 *
 */
public interface JobRegistry {
	/**
	 * Add a job with sender capable of posting. Ensure sender getTask does not return null.
	 * @param sender Job sender with getTask providing a usable value
	 * @return <code>true</code> if Sender added otherwise <code>false</code>
	 */
	public boolean addJob(JobSender sender);

	/**
	 * Request list of names the job implementation can handle
	 * @return <code>Set</code> of <code>JobName</code> with the names of each job the implementation can handle
	 */
	public Set<JobName> getTasks();
}
