package unnamed;

import java.io.File;
import java.io.IOException;

import wc.cf.server.cfsCfgMaster;
import wc.utils.list.nativeListPluginV7;
import wc.utils.logging.logging;
import wc.utils.utilShutdown;

public class ResetNativeListJob extends AbstractJob
{
  private final String jobName = "jobQueueDataListDownloadTest";


  public ResetNativeListJob()
  {
    super(JobDefaults.getListType(), 0);
    setDescription("Reset Native List");
  }

  @Override
  public boolean performJob()
  {
    final String methodName = "performJob";

    boolean successful = true;

    // perform the job
    File file = new File(nativeListPluginV7.REPAIR_FILE);
    boolean created;

    try
    {
      // createNewFile returns false if the file already exists, so a pending repair file gives a
      // false result status.
      created = file.createNewFile();
    }
    catch(IOException exc)
    {
      created = false;

      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perr(jobName, methodName, "Unable to create repair file: " + exc.getMessage());
      }
    }

    setResultStatus(created);

    // A repair file that is already there is a repair still pending, so the restart goes ahead.
    if(created || file.exists())
    {
      setResultDescription("Successfully Reset Native List");

      //Restart the CFS service
      utilShutdown.restartService(cfsCfgMaster.productInfo);

      //Give the restart time to take effect
      SystemUtils.sleepQuietly(5000L);
    }
    else
    {
      setResultDescription("Unable to Reset Native List");
    }

    // The return value reflects only whether the repair file was created, not the restart.
    return created;
  }
}
