/*
 * Factory for `JobMatcher` predicates used to search the job queue. They match by type, hash code,
 * id, report generation time, one import filter name, or a set of import names. Every matcher
 * rejects null. The report and import matchers match only `cfsJobRequestData` instances.
 */
package unnamed;

import java.util.Set;

import wc.cf.server.cfsJobRequestData;

public final class QueueSearchKey
{
  private static final String FACTORY_NAME = "jobQueueDataComparatorFactory";

  public static JobMatcher createTypeComparator(final String targetType)
  {
    String createName = "createNewTypeComparator";
    return new JobMatcher()
    {
      @Override
      public boolean matches(AbstractJob job)
      {
        String compareName = "compare";
        // The type must be equal exactly, case included.
        return ((job != null) && (job.getType().equals(targetType)));
      }
    };
  }

  public static JobMatcher createHashcodeComparator(final int targetCode)
  {
    String createName = "createNewHashcodeComparator";
    return new JobMatcher()
    {
      @Override
      public boolean matches(AbstractJob job)
      {
        String compareName = "compare";
        return ((job != null) && (job.hashCode() == targetCode)); 
      }
    };
  }

  public static JobMatcher createIdComparator(final int targetId)
  {
    // Matches on the value returned by `getId`, which each job gets from the shared counter when
    // it is built.
    String createName = "createNewHashcodeComparator";
    return new JobMatcher()
    {
      @Override
      public boolean matches(AbstractJob job)
      {
        String compareName = "compare";
        return ((job != null) && (job.getId() == targetId));
      }
    };
  }

  public static JobMatcher createReportComparator(final long itemId)
  {
    String createName = "createNewReportComparator";
    return new JobMatcher()
    {
      @Override
      public boolean matches(AbstractJob job)
      {
        String compareName = "compare";
        boolean result = false;
        if ((job != null) && (job instanceof cfsJobRequestData))
        {
          // The report's generation time is compared with the given long value.
          result = (((cfsJobRequestData) job).requestInfoGet().getGeneratedTime() == itemId);
        }
        return result;
      }
    };
  }

  public static JobMatcher createImportComparator(final String importName)
  {
    String createName = "createNewImportComparator";
    return new JobMatcher()
    {
      @Override
      public boolean matches(AbstractJob job)
      {
        String compareName = "compare";
        boolean result = false;
        if ((job != null) && (job instanceof cfsJobRequestData))
        {
          cfsJobRequestData requestJob = (cfsJobRequestData) job;
          // Both must hold: the job is of the import data type, and its data filter's name equals
          // `importName`.
          result = (requestJob.getType().equals(JobDefaults.getImportDataJobType())) &&
          (requestJob.requestInfoGet().getDataFilter().getName().equals(importName));
        }
        return result;
      }
    };
  }

  public static JobMatcher createImportsComparator(final Set<String> importNames)
  {
    String createName = "createNewImportsComparator";
    return new JobMatcher()
    {
      @Override
      public boolean matches(AbstractJob job)
      {
        String compareName = "compare";
        boolean result = false;
        if ((job != null) && (job instanceof cfsJobRequestData))
        {
          cfsJobRequestData requestJob = (cfsJobRequestData) job;
          // A matched name is removed from the caller's set, so each name matches at most one job.
          // For example, with {"a","b"}, the first import job with filter "a" matches and removes
          // "a", and a later job with "a" no longer matches. Once the set is empty, nothing
          // matches.
          result = (requestJob.getType().equals(JobDefaults.getImportDataJobType())) &&
          (importNames.contains(requestJob.requestInfoGet().getDataFilter().getName()));
          if (result) importNames.remove(requestJob.requestInfoGet().getDataFilter().getName());
        }
        return result;
      }
    };
  }
}
