package unnamed;

/**
 * Timing of the array's communication threads.
 */
public final class QueueSettings
{
	/** Milliseconds a communication thread waits between looks at an empty message queue. */
	public static final long idleSleep = 5000L;

	private QueueSettings()
	{
	}
}
