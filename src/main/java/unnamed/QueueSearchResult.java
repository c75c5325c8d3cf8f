/*
 * Holds the jobs found by a queue search, each mapped to an Integer position, plus a completion
 * flag set by `markComplete`. The jobs sit in a HashMap, so adding the same job twice keeps the
 * last position, and iteration order is not defined.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class QueueSearchResult
{
  private static final String SOURCE_NAME = "jobQueueDataSearchResults";
  private Map<AbstractJob, Integer> jobs;
  private boolean complete;

  public QueueSearchResult()
  {
    final String sourceName = "jobQueueDataSearchResults";
    jobs = new HashMap<AbstractJob, Integer>();
    complete = false;
  }

  public final void addJob(AbstractJob job, Integer pos)
  {
    jobs.put(job, pos);
  }

  public final void markComplete()
  {
    complete = true;
  }

  public final Map<AbstractJob, Integer> getJobs()
  {
    return jobs;
  }

  public final Collection<AbstractJob> getJobList()
  {
    // Returns the map's live key view; `getCounts` likewise returns the live value view.
    return jobs.keySet();
  }

  public final Collection<Integer> getCounts()
  {
    return jobs.values();
  }

  public final boolean hasJobs()
  {
    return !jobs.isEmpty();
  }

  public final int size()
  {
    return jobs.size();
  }

  public final boolean isComplete()
  {
    return complete;
  }
}
