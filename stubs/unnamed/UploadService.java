/*
 * Stand-in: the maker's statistics upload service (a cloud service that is not rebuilt here).
 * Records submitted to its queue are dropped; nothing leaves this machine.
 */
package unnamed;

public class UploadService {
	private static final UploadService INSTANCE = new UploadService();

	private final Queue queue = new Queue();

	public static UploadService getInstance() {
		return INSTANCE;
	}

	public Queue getQueue() {
		return queue;
	}

	public static class Queue {
		public void submit(UploadEvents.Event event, UploadEvents.Listener listener) {
		}
	}
}
