package unnamed;

import java.util.concurrent.Semaphore;

/**
 * A fair counting lock guarding the state of a job, a job queue thread or a message.
 * Without a count it is a plain mutual exclusion lock.
 */
public class LockTracker extends Semaphore
{
	private static final long serialVersionUID = 1L;

	public LockTracker()
	{
		this( 1 );
	}

	public LockTracker( int permits )
	{
		super( permits, true );
	}
}
