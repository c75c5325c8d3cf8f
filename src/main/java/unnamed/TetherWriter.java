package unnamed;

/**
 * Writes tether records (the hits of a cloud-tethered appliance) to an output file through the job
 * queue.
 */
public interface TetherWriter {

	/**
	 * Starts writing to a new output file.
	 */
	void postMessage(String outputFile);

	void postEvent(TetherRecord tetherRecord);

	/**
	 * Flushes what is pending and stops writing.
	 */
	void close();
}
