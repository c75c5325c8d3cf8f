package unnamed;

import java.util.concurrent.Semaphore;

/**
 * The lock of the job queue. A reader takes one permit (acquire(1), release(1)) and several
 * readers may hold it together; a writer (acquire(), release() without a count) takes every
 * permit, so it waits for the readers and keeps everyone else out.
 */
public class JobLock extends Semaphore
{
	private static final long serialVersionUID = 1L;

	private final int permits;

	public JobLock( int permits )
	{
		super( permits, true );
		this.permits = permits;
	}

	@Override
	public void acquire() throws InterruptedException
	{
		super.acquire( this.permits );
	}

	@Override
	public void acquireUninterruptibly()
	{
		super.acquireUninterruptibly( this.permits );
	}

	/**
	 * Gives back only the permits that are taken, so a release of a free lock leaves it as it is.
	 */
	@Override
	public void release()
	{
		super.release( this.permits - availablePermits() );
	}

	@Override
	public String toString()
	{
		return "jobQueue lock (" + availablePermits() + " of " + this.permits + " free)";
	}
}
