/*
 * Gives out jobs by priority level; both calls may block and throw `InterruptedException`.
 */
package unnamed;

public abstract interface JobProvider
{
  public abstract AbstractJob getNextJob(int priority) throws InterruptedException;

  public abstract boolean isJobAvailable(int priority)  throws InterruptedException;
}
