package unnamed;

/**
 * A job posted to the job queue manager that carries its own work: its name is its class.
 */
public abstract class JobTask implements JobName, Runnable
{
	@Override
	public String getName()
	{
		return getClass().getName();
	}
}
