package unnamed;

import wc.cf.server.cfsCfgMaster;

public class DownloadSettingsTestJob extends AbstractJob
{
  private final String jobName = "jobQueueDataListDownloadTest";
  private ListDownloadException downloadError;
  private cfsCfgMaster cfgMaster;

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
      // A failed download does not fail the job. The error is kept for getDownloadError, and
      // success is still reported.
      downloadError = dlex;
    }

    setResultStatus(true);
    setResultDescription("Successfully performed download test");

    return successful;
  }

  /**
   * Null when the download finished without a ListDownloadException.
   */
  public ListDownloadException getDownloadError()
  {
    return downloadError;
  }
}
