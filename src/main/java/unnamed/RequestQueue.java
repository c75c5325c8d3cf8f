package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Queue of posted requests. Requests are moved from the blocking queue
 * into a pending list when fetched.
 *
 */
public class RequestQueue implements BrokerWorkQueue {
	private ArrayList<QueuedRequest> pending;
	private BlockingQueue<QueuedRequest> queue;
	private ReentrantLock lock; 
	private List<JobSender> jobs;

	public RequestQueue() {
		this.pending = new ArrayList<QueuedRequest>();
		this.queue = new LinkedBlockingQueue<QueuedRequest>();
		this.lock = new ReentrantLock();
		this.jobs = new ArrayList<JobSender>();
	}

	/**
	 * Blocks up to 5 s only when the queue is empty, then drains the rest. Requests stay in
	 * pending until removeRequest.
	 */
	public void fetchRequests() throws InterruptedException {
		if(this.queue.isEmpty()){
			/* Wait up to 5 seconds for a request */
			QueuedRequest request = this.queue.poll(5L, TimeUnit.SECONDS);
			if(null != request){
				this.pending.add(request);
			}
		}
		
		/* Add what is now pending up to this point */
		ArrayList<QueuedRequest> tempRequests = new ArrayList<QueuedRequest>();
		this.queue.drainTo(tempRequests);
		this.pending.addAll(tempRequests);
	}

	public List<QueuedRequest> getPending() {
		// A shallow copy, so callers can iterate while removeRequest changes pending.
		return (ArrayList<QueuedRequest>)this.pending.clone();
	}

	public void addJob(JobSender job) {
		// Links the sender to the shared blocking queue its posts go into.
		job.setQueue(this.queue);
		this.jobs.add(job);
	}

	public void removeJob(JobSender sender) {
		if(null != sender){
			sender.detachQueue();
			this.jobs.remove(sender);
		}
	}
	
	public void removeRequest(QueuedRequest request) {
		this.pending.remove(request);
	}

}
