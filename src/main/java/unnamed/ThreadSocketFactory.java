package unnamed;

import javax.net.SocketFactory;

/**
 * A <code>javax.net.SocketFactory</code> that stores a default <code>SocketFactory</code> per thread.
 */
public abstract class ThreadSocketFactory extends SocketFactory
{
	/**
	 * One factory per thread. A value set stays on that thread until cleared, so on pooled threads
	 * it outlives the task that set it.
	 */
	public static ThreadLocal<SocketFactory> threadFactory = new ThreadLocal<>();

	/**
	 * @return the factory set for the current thread
	 * @throws IllegalStateException - thrown if no factory was set with
	 * {@link ThreadSocketFactory#setThreadFactory(SocketFactory)} on the current thread.
	 */
	public static SocketFactory getDefault() throws IllegalStateException
	{
		// Throws rather than falling back to a system-wide default.
		SocketFactory factory = threadFactory.get();
		if (factory == null)
		{
			throw new IllegalStateException();
		}
		return factory;
	}

	public static void setThreadFactory(SocketFactory factory)
	{
		threadFactory.set(factory);
	}

	public static void clearThreadFactory()
	{
		threadFactory.remove();
	}

}
