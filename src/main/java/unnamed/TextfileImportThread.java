/*
 * Runs as a never-ending background loop that, about once per hour, decides whether to queue a
 * text file import job. Each pass calls checkImportSchedule and then sleeps to just past the next
 * hour boundary; an exception in a pass is logged and followed by the same sleep. An import is
 * considered only when the automatic AD import schedule reports -1. Even then it waits, polling
 * once a minute, until the GaiStore reports dirty before asking ImportTextfileManager whether the
 * current import needs running.
 */
package unnamed;

import java.util.Calendar;

import wc.cf.server.cfsCfgMaster;
import wc.utils.ad.adManager;
import wc.utils.gai.gaiImportTextfileData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;

public class TextfileImportThread  implements Runnable {

	private static String logTag = "cfsTextFileImportThread";
	private cfsCfgMaster cfgMaster = null;
	public static final int CHECK_INTERVAL = 60;
	/**
	 * The hour of the last pass; -1 guarantees the first pass is never treated as a repeat.
	 */
	private int lastCheckedHour = -1;
	
	public TextfileImportThread(cfsCfgMaster cfgMaster) {
		String methodName = "cfsTextFileImportThread";
		this.cfgMaster = cfgMaster;
	}


	@Override
	public void run() {
		String methodName = "run";
		String renameStr = Thread.currentThread().getName();
		// Keeps the token at position 2 of the current name, split on "-", and prefixes it with
		// "textfile-".
		renameStr = StringUtils.getTokenAt(renameStr,"-",2);
		Thread.currentThread().setName("textfile-" + renameStr);
		
		while(true) {
			try {
				checkImportSchedule();
				sleepUntilNextHour();
			} 
			catch (Exception e) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perrStackTrace(logTag, methodName,e);
				}
				sleepUntilNextHour();
			}
		}
	}


	private void checkImportSchedule() {
		String methodName = "check";
		int currentHour = TimeUtils.getCurrentHour();
		// Skipping a pass for the same hour guards against doing the work twice if the thread
		// wakes again within the hour it already handled.
		if(lastCheckedHour == currentHour) {
			if (logging.getInstance().pminReady()) {
				logging.getInstance().pmin(logTag, methodName, "This hour is the same as the previous hour, we have alread done our check, lets just let it sleep again");
			}
		}
		else {
			if (adManager.getInstance().schedTimeGet() == -1) {
				if (logging.getInstance().pminReady()) {
					logging.getInstance().pmin(logTag, methodName, "Automatic AD import is disabled, so check import files.");
				}
				if (logging.getInstance().pmedReady()) {
					logging.getInstance().pmed(logTag, methodName, "currentHour("+ currentHour +")");
				}					
				runTextFileImport();
			}
			else {
				if (logging.getInstance().pminReady()) {
					logging.getInstance().pmin(logTag, methodName, "Automatic AD import is enabled, so do not perform automatic text file import.");
				}
			}
		}
		// Recorded on every pass, including skipped and disabled ones, so each hour is evaluated
		// at most once.
		lastCheckedHour = currentHour;
	}

	/**
	 * waits for the GAI system, then queues a text file import job if one is needed
	 */	
	private void runTextFileImport() {
		String methodName = "importNow";

		// if the GAI system is not ready we will sit here on a periodic basis
		while(GaiStore.getInstance().isDirty() == false) {
			if(logging.getInstance().pdebugReady()){
				logging.getInstance().pdebug(logTag, methodName, "GAI system not ready, sleep for a minute until it is.");
			}
			try {
				SystemUtils.sleep(TimeUtils.MS_PER_MINUTE) ;
			}
			catch(Exception e) {
				if(logging.getInstance().perrReady()){
					logging.getInstance().perr(logTag, methodName, "ERROR:GAI system ready sleep, interrupted! (" + e + ")");
				}
			}
		}

		gaiImportTextfileData textfileImport = ImportTextfileManager.getInstance().getCurrentImport();
		// A job is queued only when a current import exists and reports that it is needed.
		if (textfileImport != null && textfileImport.isImportNeeded()) {
			TextfileImportJob textfileImportJob = new TextfileImportJob(null);
			jobQueue.getInstance().enqueue(textfileImportJob,true);
		}
	}

	/** 
	 * cause this thread to wait until the start of the next hour
	 */
	private void sleepUntilNextHour() {
		String methodName = "waitUntilNextHour";
		try {
			Calendar cal = Calendar.getInstance();
			long curTime = TimeUtils.currentTimeMillis();
			// Adding an hour and then rebuilding the date with minutes and seconds at zero yields
			// the start of the next hour. For example, at 10:20:00 the target becomes 11:00:00 and
			// the sleep is 40 minutes plus 5 seconds.
			long nextTime = curTime + (TimeUtils.oneHour);
			long wakeup = 0;

			// clear() also zeroes the milliseconds; the month argument has 1 subtracted because
			// Calendar months start at zero.
			cal.clear();
			cal.set(TimeUtils.getYear(nextTime),TimeUtils.getMonth(nextTime)-1,TimeUtils.getDayOfMonth(nextTime),TimeUtils.getHourOfDay(nextTime),0,0);
			wakeup = (cal.getTime().getTime() - curTime) + 5000; // how long to sleep plus a 5 second buffer

			if (logging.getInstance().pmedReady()) {
				logging.getInstance().pmed(logTag,methodName,TimeUtils.currentTimeMillis() + ":" + TimeUtils.formatTime(TimeUtils.currentTimeMillis()) + ":sleep(" +  wakeup + " ms),current+sleep(" + (curTime + wakeup) + " ms),current+sleep(" + TimeUtils.formatTime(curTime + wakeup) + ")");
			}
			SystemUtils.sleep(wakeup);
			if (logging.getInstance().pmedReady()) {
				logging.getInstance().pmed(logTag,methodName,TimeUtils.currentTimeMillis() + ":" + TimeUtils.formatTime(TimeUtils.currentTimeMillis()) + ":" + "Waking Up->" + TimeUtils.formatDateTime(TimeUtils.currentTimeMillis()));
			}
		} 
		catch (Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(logTag,methodName,"ERROR:sleep was interrupted!");
			}
		}
	}
	
	
}
