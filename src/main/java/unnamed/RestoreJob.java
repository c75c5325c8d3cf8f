/*
 * Restores the configuration from a named backup and restarts the service. Unless that name starts
 * with "undo", it first queues an "undo" backup of the current state. It then deletes and
 * recreates each restore directory and restores the backup through RestorePointManager using
 * restoreMode. backupOptions must contain a "backupfile" entry.
 */
package unnamed;

import java.util.HashMap;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;
import wc.utils.utilShutdown;

/**
 * Restores the configuration from a backup file and restarts the service.
 */
public class RestoreJob extends AbstractJob
{
	private static final String jobName= "jobQueueDataRestore";

	
	private HashMap<String,String> backupOptions = null;
	private cfsCfgMaster config = null;
	private String unusedText = null;
	private int restoreMode;

	public RestoreJob(cfsCfgMaster config, HashMap<String,String> backupOptions, int restoreMode)
	{
		super(JobDefaults.getRestoreServiceType(), 0);
		
		this.config = config;
		this.backupOptions = backupOptions;
		this.restoreMode = restoreMode;
		setEnabled(false); 
		setExported(true);
		setDescription( JobDefaults.getRestoringServiceType() );
	}

	/** 
	 * perform the restore process
	 * 
	 * @return always true
	 */ 
	@Override
	public boolean performJob()
	{
        final String methodName = "performJob";
		
		//get the backup file to restore from
		String backupFile = backupOptions.get("backupfile");
		

        
		//unless we are restoring "undo", first create a backup named "undo"

		if (backupOptions.get("backupfile").startsWith("undo") == false)
		{

			// initBackupFiles is called before the "undo" backup is queued.
			CfsBackupThread backupper = new CfsBackupThread(config);
			
			backupper.initBackupFiles();
			backupper.enqueueBackup("undo"); //do backup before restore with a name of "undo"
		}
		
		// The directories are wiped only after the undo backup has been queued.
		recreateDirectories();
		
		restoreFromBackup(backupFile);
		
		if(logging.getInstance().pminReady()){logging.getInstance().pmin(jobName, methodName, "calling utilShutdown.restartService");}
		utilShutdown.restartService(cfsCfgMaster.productInfo);
		// Waits 30 seconds after requesting the restart. The job returns true whatever the restore
		// or the restart did.
		SystemUtils.sleepQuietly(30000L);
		return(true);
	}

	
	/**
	 * remove the current directories and then create them
	 * this will ensure a clean state for a restore
	 *
	 */
	private void recreateDirectories(){
        final String methodName = "remove";		
		
		for (String name : RestorePoints.getInstance().getRestoreDirectories()){
			
			if(logging.getInstance().pminReady()){logging.getInstance().pmin(jobName, methodName, "remove current dir and contents("+name+") then create dirs again for restore.");}			
			
			FileUtil.deleteRecursive(name);
			// A directory that can't be recreated is only logged, and the loop moves on to the
			// next one.
			if(!FileUtil.createDirectory(name)){ //create the directory
				if(logging.getInstance().perrReady()){logging.getInstance().perr(jobName, methodName, "ERROR:unable to re-create directory("+name+")");}			
				
			}
		}
	}
	
	/**
	 * restores the application from a backup file
	 * 
	 * @param displayFileName the backup file to restore from
	 */
	private void restoreFromBackup(String displayFileName){
		
		
		// restoreMode is passed through unchanged from the constructor.
		RestorePointManager.restore(displayFileName, restoreMode);
	}

}
