/*
 * Eagerly created singleton that owns the single RequestQueue and runs a MessageBroker over it on
 * its own thread. start checks a volatile flag and checks it again under the lock, so only one
 * broker thread is launched. stop clears the flag and waits for the broker to end, so a later
 * start creates a new one.
 */
package unnamed;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton class that fetches all the new jobs and sets up
 * the thread and lock the access.
 *
 */
public class JobQueueManager {
	private RequestQueue queue;
	private volatile boolean started;
	private MessageBroker worker;
	private ReentrantLock lock;
	private static JobQueueManager INSTANCE = new JobQueueManager();

	public static JobQueueManager getInstance() {
		return INSTANCE;
	}

	private JobQueueManager() {
		this.queue = new RequestQueue();
		this.started = false;
		this.worker = null;
		this.lock = new ReentrantLock();
	}
	
	public void start() {
		if(!started){
			this.lock.lock();
			try{
				if(!started){
					this.worker = new MessageBroker(this.queue);
					Thread queueThread = new Thread(this.worker);
					queueThread.start();
					started = true;
				}
			} finally {
				this.lock.unlock();
			}
		}
	}

	public void stop() {
		this.lock.lock();
		
		try {
			this.worker.stop();
			this.started = false;
			this.worker.awaitStop();
		} finally {
			this.lock.unlock();
		}
	}

	public RequestQueue getQueue() {
		return this.queue;
	}

	public MessageBroker getWorker() {
		return this.worker;
	}

}
