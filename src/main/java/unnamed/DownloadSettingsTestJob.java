/*
 * Runs one list download with the given configuration and records which help page describes the
 * outcome. performJob catches only ListDownloadException, keeps it in downloadError and then
 * publishes a Result, after which isFinished reports true.
 */
package unnamed;

import wc.cf.server.cfsCfgMaster;

public class DownloadSettingsTestJob extends AbstractJob
{
  private final String jobName = "jobQueueDataListDownloadTest";
  private ListDownloadException downloadError;
  private cfsCfgMaster cfgMaster;
  private volatile Result result;

  /** The outcome of a finished test: the help page that explains it. */
  public static final class Result
  {
    private final String helpPath;

    Result(String helpPath)
    {
      this.helpPath = helpPath;
    }

    public String getHelpPath()
    {
      return helpPath;
    }
  }

  public DownloadSettingsTestJob(cfsCfgMaster cfgMaster)
  {
    super(JobDefaults.getListType(), 0);
    setDescription("Download Settings Test");

    downloadError = null;
    this.cfgMaster = cfgMaster;
  }

  @Override
  public boolean performJob()
  {
    final String methodName = "performJob";

    boolean successful = true;

    try
    {
      ListDownloader.download(cfgMaster);
    }
    catch (ListDownloadException dlex)
    {
      downloadError = dlex;
    }

    // Status and return value say success even when the download failed; failure shows only
    // through downloadError and the help path taken from the exception.
    setResultStatus(true);
    setResultDescription("Successfully performed download test");
    // result is volatile and written after downloadError, so a thread that sees a non-null result
    // also sees that run's error.
    result = new Result(downloadError == null ? "/help/setup/downloadsettings/test/success" : downloadError.getHelpPath());

    return successful;
  }

  /** Null until the test has run. */
  public Result getResult()
  {
    return result;
  }

  public boolean isFinished()
  {
    return result != null;
  }

  public ListDownloadException getDownloadError()
  {
    return downloadError;
  }
}
