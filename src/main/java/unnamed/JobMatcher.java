/*
 * Predicate for picking jobs out of a queue.
 */
package unnamed;

public abstract interface JobMatcher
{
  public abstract boolean matches(AbstractJob job);
}
