package unnamed;

/**
 * Holds what post() enqueued: the job name, the sender that posted it and its callback.
 */
public class QueuedRequest {
	private JobName name;
	private JobSender sender;
	private JobCallback callback;

	public QueuedRequest(JobName name, JobSender sender, JobCallback callback) {
		this.name = name;
		this.sender = sender;
		this.callback = callback;
	}

	public JobName getName() {
		return this.name;
	}

	public JobSender getSender() {
		return this.sender;
	}

	public JobCallback getCallback() {
		return callback;
	}
}
