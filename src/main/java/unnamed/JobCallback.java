package unnamed;

/**
 * Interface to allow callback to be included with the request
 * when added to the queue.
 *
 */
public interface JobCallback {
	/**
	 * Runs when the queued request carrying this callback is processed.
	 */
	public void run();
}
