package unnamed;

import java.util.Calendar;
import java.util.Date;

import wc.cf.server.cfsCfgMaster;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfiles;

/**
 * Background task that runs one backup a day at the configured hour. It checks once at the start
 * of every hour.
 */
public class CfsBackupThread implements Runnable
{
	private static String logSource = "cfsBackupThread";
	private cfsCfgMaster config=null;

	private final int minutesPerHour=60;
	/**
	 * -1 never equals a real hour, so the first check after start is never skipped as a repeat.
	 */
	private int lastCheckedHour=-1;
	
	public CfsBackupThread(cfsCfgMaster config)
	{
		String methodName = "constructor";
		this.config=config;
	}
	
	/**
	 * This will load the backup files and create a list of backup files.
	 */
	public void initBackupFiles()
	{
		String methodName = "initBackupFiles";

		RestorePoints rp = RestorePoints.getInstance();

		//Wait for the product paths to be initialized before we load the restore points
		if ( !cfsCfgMaster.productInfo.isReady() )
		{	
			//Wait for the log configurations to be loaded and available.
			boolean wait = true;
			// Up to five passes, each followed by a 10 s sleep while waiting. If the log files
			// never appear, the wait ends after about 50 s.
			for ( int i=0; i < 5 && wait; i++ )
			{
				for (xmlLogfiles clog : this.config.xmgr.getXmlLogfiles()  )
				{
					// One log without its file restarts the wait. addXmlFile is called again on
					// the next pass for files already added on this one.
					if ( clog.getXmlFile() == null )
					{
						wait = true;
						break;
					}
					RestorePoints.getInstance().getConfig().addRestorePoint(clog.getXmlFile());
					wait = false;
				}
				
				//Give it a rest then try again.
				if ( wait )
				{
					if ( logging.getInstance().pminReady() )
					{
						logging.getInstance().pmin(logSource , methodName, "Logfile configuration not ready, wait...");
					}
					SystemUtils.sleepQuietly(10000);
				} 
			}
		} //End of if ready

		// Restore points are loaded whether or not the wait above succeeded.
		RestorePoints.getInstance().loadRestorePoints();
		RestorePoints.getInstance().describeRestorePoints();
	}


	@Override
	public void run()
	{
		String methodName = "run";
		// Tokens are counted from 1, so this keeps the second "-"-separated part of the thread
		// name.
		String temp = StringUtils.getTokenAt(Thread.currentThread().getName(), "-", 2);
		Thread.currentThread().setName("backup-"+temp);

		// The root must be set before initBackupFiles loads the restore points.
		DbPaths.setRoot(utilProductPaths.createDbPath("restore"));

		initBackupFiles();
		if ( logging.getInstance().pminReady() )
		{
			logging.getInstance().pmin(logSource , methodName, "backup files("+RestorePoints.getInstance().describeRestorePoints()+")");
		}

		//now that they are loaded we can start the check loop
		while(true)
		{
			// An exception only skips ahead to the next hourly wait, so the loop never ends.
			try
			{
				checkBackupHour();
				waitUntilNextHour();
			}
			catch (Exception exc)
			{
				if ( logging.getInstance().perrReady() )
				{
					logging.getInstance().perrStackTrace(logSource , methodName, exc);
				}
				
				if ( logging.getInstance().perrReady() )
				{
					logging.getInstance().perr(logSource, methodName, "caught exception. allow thread to keep running.");
				}
				waitUntilNextHour();
			}
		}
	} //End of run

	public void checkBackupHour()
	{
		String methodName = "check";
		Date dateTest = null;
		
		int currHour = this.currentHour();
		// Stops a second backup when a wakeup lands in the same hour as the last check.
		if (lastCheckedHour == currHour)
		{
			if ( logging.getInstance().pminReady() )
			{
				logging.getInstance().pmin(logSource, methodName, "This hour is the same as the previous hour, we have alread done our check, lets just let it sleep again");
			}
		}
		else if ( currHour == this.config.getBackupHour() )
		{
			if ( logging.getInstance().pminReady() )
			{
				logging.getInstance().pmin(logSource, methodName, "Backing up necessary files");
			}

			System.gc();
			this.backupNow();
		}
		else if (logging.getInstance().pminReady())
		{
			logging.getInstance().pmin(logSource , methodName, "Current Hour("+currHour+") not time for backup.");
		}
		// Recorded even when no backup ran, so each hour is acted on at most once.
		lastCheckedHour = currHour;
	}

	/**
	 * This is a quick way to queue up the backup job
	 */
	public void backupNow()
	{
		this.enqueueBackup(null);
	}

	/**
	 * Removes old restore points, creates a new one and, once the
	 * product is ready, queues a block protocol job.
	 */
	public void enqueueBackup(String logName)
	{
		RestorePointManager.deleteOldRestorePoints();
		// The block protocol job is queued only when a restore point was actually created.
		if ( RestorePointManager.createRestorePoint(logName) )
		{
			if ( cfsCfgMaster.productInfo.isReady() )
			{
				//queue up a block protocol job for the current log being archived.
				BlockProtocolJob bj = new BlockProtocolJob(JobDefaults.getSystemType(), utilProductPaths.createDbPath("blockprotocols.cfg") );
				jobQueue.getInstance().enqueue(bj, true);
			}
		}
	}

	public void waitUntilNextHour()
	{
		String methodName = "waitUntilNextHour";
		try
		{
			Calendar cal = Calendar.getInstance();
			long sleepTime = 0;
			long currTime = TimeUtils.currentTimeMillis();
			// One hour ahead with minutes and seconds zeroed gives the next hour's start. At
			// 14:37:20 this is 15:00:00, so the sleep is 22 min 40 s plus 5 s.
			long temp = currTime+TimeUtils.hourMillis;
			
			//Wake up five seconds after the start of the next hour
			cal.clear();
			// Calendar months count from 0, hence the -1. cal.clear() also zeroes the
			// milliseconds.
			cal.set(TimeUtils.getYear(temp) ,TimeUtils.getMonth(temp)-1 ,TimeUtils.getDayOfMonth(temp), TimeUtils.getHour(temp), 0,0);
			sleepTime = (cal.getTime().getTime() - currTime ) + 5000L;
			
			//sleep until the currently requested backup time
			if ( logging.getInstance().pmedReady() )
			{
				logging.getInstance().pmed(logSource, methodName, TimeUtils.currentTimeMillis()+":"+TimeUtils.formatTime(TimeUtils.currentTimeMillis())+":sleep("+sleepTime+" ms),current+sleep("+(currTime + sleepTime)+" ms),current+sleep("+TimeUtils.formatTime(currTime + sleepTime)+")");
			}
			SystemUtils.sleepQuietly(sleepTime);

			if ( logging.getInstance().pmedReady() )
			{
				logging.getInstance().pmed(logSource, methodName, TimeUtils.currentTimeMillis()+":"+TimeUtils.formatTime(TimeUtils.currentTimeMillis())+":Waking Up->"+TimeUtils.formatDateTime(TimeUtils.currentTimeMillis()));
			}

		}
		catch(Exception exc)
		{
			if ( logging.getInstance().pminReady() )
			{
				logging.getInstance().pmin(logSource , methodName, "Schedule was interrupted!");
			}
		}
	}

	private int currentHour()
	{
		int currHour=0;
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTime(new Date());
		currHour = TimeUtils.getHour(cal.getTime().getTime());
		return (currHour);
	}
}
