package unnamed;

/**
 * Interface to give names to the request what gets added to the queue
 *
 */
public interface JobName extends BrokerTask {
	/**
	 * Provides the name an implementation of the class has. This will
	 * be used to identify the request.
	 * @return String with the name of the job name.
	 */
	public String getName();
}
