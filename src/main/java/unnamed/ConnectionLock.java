package unnamed;

import java.util.concurrent.Semaphore;

/**
 * A lock on a set of connections: a fair semaphore, one permit unless more are given.
 */
public class ConnectionLock extends Semaphore
{
	private static final long serialVersionUID = 1L;

	public ConnectionLock()
	{
		this(1);
	}

	public ConnectionLock(int permits)
	{
		super(permits, true);
	}
}
