package unnamed;

/**
 * Measures wall-clock time from its creation, or from the last {@link #start()}.
 */
public class ElapsedTimer {
	private long startMillis = System.currentTimeMillis();

	public void start() {
		startMillis = System.currentTimeMillis();
	}

	/** Milliseconds since the start. */
	public long elapsed() {
		return System.currentTimeMillis() - startMillis;
	}

	/** The elapsed time as text, for example "1.234 seconds". */
	public String describe() {
		long ms = elapsed();
		return String.format("%d.%03d seconds", ms / 1000, ms % 1000);
	}

	@Override
	public String toString() {
		return describe();
	}
}
