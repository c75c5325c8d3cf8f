package unnamed;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The state of the thread pools that carry the tethered HTTP and HTTPS connections: active
 * threads and queued tasks of each.
 */
public class TetherStats {
	private final ThreadPoolExecutor http;
	private final ThreadPoolExecutor https;

	public TetherStats(ThreadPoolExecutor http, ThreadPoolExecutor https) {
		this.http = http;
		this.https = https;
	}

	public int getHttpActiveThreads() {
		return http.getActiveCount();
	}

	public int getHttpQueueSize() {
		return http.getQueue().size();
	}

	public int getHttpsActiveThreads() {
		return https.getActiveCount();
	}

	public int getHttpsQueueSize() {
		return https.getQueue().size();
	}
}
