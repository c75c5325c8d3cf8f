/*
 * Links a job sender to a blocking queue and posts at most one request at a time. setQueue
 * attaches the queue that post offers QueuedRequest objects to, and detachQueue drops it. The
 * posted flag blocks further posts until resetPosted is called, which QueuedRequest.finish does
 * before running the work. The one-argument post forms fill in a no-op name or a no-op callback.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Basic job sender provide barebone setter and getter for the interface.
 * @see JobSender
 */
public abstract class AbstractJobSender implements JobSender {
	private static final JobCallback NO_OP_CALLBACK = () -> {};
	private static final JobName NO_OP_TASK = new JobName() {
		private static final String NO_OP_NAME = "NO_OP";
		@Override
		public String getName() {
			return NO_OP_NAME;
		}
	};

	private BlockingQueue<QueuedRequest> queue;
	private final AtomicInteger failures;
	private volatile boolean posted;

	public AbstractJobSender() {
		queue = null;
		failures = new AtomicInteger(0);
		posted = false;
	}

	@Override
	public final boolean setQueue(BlockingQueue<QueuedRequest> queue) {
		this.queue = queue;
		return true;
	}

	@Override
	public final boolean detachQueue() {
		queue = null;
		return true;
	}

	@Override
	public final boolean post(JobCallback callback) {
		return this.post(NO_OP_TASK, callback);
	}

	@Override
	public final boolean post(JobName name) {
		return this.post(name, NO_OP_CALLBACK);
	}

	@Override
	public final boolean post(JobName name, JobCallback callback) {
		// Needs a queue set first. A repeat post while posted is set is dropped but still returns
		// true. A rejected offer only bumps the failure count.
		if(this.posted == false) {
			this.posted = true;
			QueuedRequest request = new QueuedRequest(name, this, callback);
			if(!queue.offer(request)) {
				failures.getAndIncrement();
			}
		}
		return true;
	}

	public final int getFailureCount() {
		return this.failures.get();
	}

	@Override
	public final void resetPosted() {
		this.posted = false;
	}
}
