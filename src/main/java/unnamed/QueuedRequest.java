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

	/** The task the broker delivers this request for: its name. */
	public BrokerTask getTask() {
		return this.name;
	}

	/** The work of the request: the request itself (see finish). */
	public QueuedRequest getJob() {
		return this;
	}

	public Completion getCompletion() {
		return this.completion;
	}

	private final Completion completion = new Completion();

	/**
	 * Does the work: the sender may post again, then a named task that carries its own work runs,
	 * then the callback.
	 */
	public void finish() {
		this.sender.resetPosted();
		if (this.name instanceof Runnable) {
			((Runnable) this.name).run();
		}
		this.callback.run();
	}

	/** Tells that the broker has handed the request on. */
	public static final class Completion {
		private final java.util.concurrent.CountDownLatch handed = new java.util.concurrent.CountDownLatch(1);

		public void signal() {
			handed.countDown();
		}
	}
}
