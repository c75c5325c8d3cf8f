/*
 * Runs forever on its own thread, waking a few seconds after each hour to decide whether to queue
 * a list download job. check stops early when automatic download or product auto-update is off,
 * skips an hour already handled, and only at the configured hour, with a license status other than
 * 3, sleeps a random number of minutes and enqueues a jobQueueDataList. lastCheckedHour is the
 * state kept between calls that stops a second enqueue in the same hour.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import wc.cf.server.cfsCfgMaster;
import wc.cf.server.jobQueueDataList;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;

public class ListDownloadThread implements Runnable {

	private static String tag = "cfsListDownloadThread";

	public static final int MAX_RANDOM_MINUTES = 60; // delay the autolist download by [0-59] minutes
	private Random random = null;

	public String statusMessage = "";
	public String errorMessage = "";

	// AbstractJob Vars
	private AbstractJob currentJob = null;
	private int enqueueResult = -1;
	private ArrayList<String> pendingItems = null;
	private boolean paused = false;
	private boolean forced = false;

	/**
	 * Starts at -1, which no hour of the day equals, so the first check is never skipped.
	 */
	private int lastCheckedHour = -1;

	public ListDownloadThread() {
		// The seed mixes the parsed serial number with the current time.
		random = new Random(IntParser.parse(123, CfsData.cfsConfig.serialNumberGet()) + TimeUtils.now());
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		String methodName = "run";

		// set thread name and id
		String t = Thread.currentThread().getName();
		t = StringUtils.getTokenAt(t, "-", 2);
		Thread.currentThread().setName("autolist-" + t);

		while (true) {
			try {
				// check for an update
				check();

				// wait until next hour
				waitUntilNextHour();
			} catch (Exception e) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perrStackTrace(tag, "run", e);
				}

				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(tag, "run", "caught exception. allow thread to keep running.");
				}

				// Waiting here as well keeps a failing check from repeating in a tight loop; the
				// next attempt comes at the next hour.
				waitUntilNextHour();
			}
		}
	}

	/**
	 * Checks to see if it is time to download the list
	 */
	public void check() {
		String methodName = "check";

		if (!CfsData.cfsConfig.isAutoListDownloadEnabled()) {
			if (logging.getInstance().pminReady()) {
				logging.getInstance().pmin(tag, "check", "Automatic Download of the List is not enabled");
			}

			return;
		}
		if (cfsCfgMaster.productInfo.isAutoUpdate() == false) {
			if (logging.getInstance().pminReady()) {
				logging.getInstance().pmin(tag, "check", "List update not required for this product.");
			}

			return;
		}

		if (logging.getInstance().pminReady()) {
			logging.getInstance().pmin(tag, "check", "Automatic Download of the List is enabled");
		}

		int scheduledHour = parseHour(CfsData.cfsConfig.getListUpdateHour(), CfsData.cfsConfig.getListUpdateAmPm());

		// Tested before the scheduled hour so a second call within the same hour does nothing; the
		// early returns above leave lastCheckedHour unchanged.
		if (lastCheckedHour == currentHour()) {

			if (logging.getInstance().pminReady()) {
				logging.getInstance().pmin(tag, "check", "This hour is the same as the previous hour, we have already done our check, lets just let it sleep again");
			}

		} else if (currentHour() != scheduledHour) {

			if (logging.getInstance().pmedReady()) {
				logging.getInstance().pmed(tag, "check", "NOT READY: scheduled(" + scheduledHour + "),current(" + currentHour() + ")");
			}
		} else {

			// yes it is time to update. check the key
			int keyStatus = cfsCfgMaster.productInfo.getCurrentLicenseInfo().getStatus();
			// A status of 3 is logged as an expired key and no job is queued, though the hour is
			// still recorded below.
			if (keyStatus == 3) {
				if (logging.getInstance().pminReady()) {
					logging.getInstance().pmin(tag, "check", "NOT READY: KEY Expired!");
				}

			} else {

				if (logging.getInstance().pminReady()) {
					logging.getInstance().pmin(tag, "check", "READY: scheduled(" + scheduledHour + "),current(" + currentDayName() + "/" + currentHour() + ")");
				}

				// wait a random number of minutes before actually performing the list update
				int minWaitRequired = Math.abs(random.nextInt()) % MAX_RANDOM_MINUTES - TimeUtils.getMinute(TimeUtils.now());

				// The delay is a random minute in 0 to 59 minus the current minute: a draw of 40
				// at minute 5 sleeps 35 minutes, while a draw below the current minute gives zero
				// or less and the job is queued at once.
				if (minWaitRequired > 0) {
					if (logging.getInstance().pdebugReady()) {
						logging.getInstance().pdebug(tag, "check", "now waiting random minutes (" + minWaitRequired + ") to actually perform list update");
					}

					SystemUtils.sleepQuietly(minWaitRequired * TimeUtils.MS_PER_MINUTE);
				}

				// put the item in the job queue
				currentJob = new jobQueueDataList();
				enqueueResult = jobQueue.getInstance().enqueue(currentJob, false);
				// As the log messages record, 1 means the job started, 0 that it waits its turn
				// and -1 that it was refused; this thread does not retry, so the next try is at
				// the scheduled hour of the next day.
				if (enqueueResult == 1) {
					if (logging.getInstance().pminReady()) {
						logging.getInstance().pmin(tag, "check", "added to the queue and is now running");
					}

				} else if (enqueueResult == 0) {
					if (logging.getInstance().pminReady()) {
						logging.getInstance().pmin(tag, "check", "added to the queue and is not running yet");
					}
				} else if (enqueueResult == -1) {
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr(tag, "check", "ERROR:could not add to the queue");
					}
				}
			}
		}
		// Recorded after any random sleep, which ends at the drawn minute of the same hour.
		lastCheckedHour = currentHour();
	}

	/**
	 * Waits until the next hour
	 */
	private void waitUntilNextHour() {
		String methodName = "waitUntilNextHour";

		try {
			Calendar cal = Calendar.getInstance();
			long currentt = TimeUtils.now();
			long nextt = currentt + TimeUtils.MS_PER_HOUR; // One hour

			// clear the calendar object and set it to the start of the next hour
			cal.clear();
			// One hour is added and minutes and seconds zeroed, giving the top of the next hour:
			// at 10:42:30 the target is 11:00:00, a sleep of 17 minutes 30 seconds plus 5 seconds.
			// The month is reduced by one because Calendar counts months from 0.
			cal.set(TimeUtils.getYear(nextt), TimeUtils.getMonth(nextt) - 1, TimeUtils
					.getDayOfMonth(nextt), TimeUtils.getHour(nextt), 0, 0);
			long msNextT = cal.getTime().getTime() - currentt;

			// offset by 5 seconds
			msNextT += 5000;

			if (logging.getInstance().pmedReady()) {
				logging.getInstance().pmed(
						tag,
						methodName,
						TimeUtils.now() + ":" + TimeUtils.formatTime(TimeUtils.now()) + ":sleep(" + msNextT + " ms),current+sleep(" + (currentt + msNextT) + " ms),current+sleep("
								+ TimeUtils.formatTime((currentt + msNextT)) + ")");
			}

			SystemUtils.sleepQuietly(msNextT);

			if (logging.getInstance().pmedReady()) {
				logging.getInstance().pmed(tag, methodName,
						TimeUtils.now() + ":" + TimeUtils.formatTime(TimeUtils.now()) + ":" + "Waking Up->" + TimeUtils.formatDateTime(TimeUtils.now()));
			}
		} catch (Exception e) {
			// Failures are only logged, so run returns straight to check.
			if (logging.getInstance().pminReady()) {
				logging.getInstance().pmin(tag, methodName, "Schedule was interrupted!");
			}
		}
	}

	/**
	 * @return The current hour in 24 hour format
	 */
	private int currentHour() {
		int currentHour = 0;
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.setTime(new Date());
		currentHour = TimeUtils.getHour(calendar.getTime().getTime());
		return currentHour;

	}

	private String currentDayName() {
		int currentDay = 0;
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.setTime(new Date());
		long currentt = (calendar.getTime().getTime());
		currentDay = TimeUtils.getDayOfWeek(currentt);
		return TimeUtils.DAY_NAMES[currentDay];

	}

	/**
	 * @param hour the hour as a string
	 * @param ampm the am/pm marker as a string
	 * @return the hour in 24 hour format
	 */
	private int parseHour(String hour, String ampm) {
		// determine ampm
		int h = IntParser.parse(0, hour);
		// 12 AM becomes hour 0 and 1 to 11 AM stay as given; any marker other than AM counts as
		// PM, where 12 stays 12 and 1 to 11 gain 12, so 3 PM gives 15.
		if (ampm.equals(TimeUtils.AM) || ampm.equals("AM")) {
			if (h == 12) {
				h = 0;
			}
		} else {
			if (h != 12) {
				h += 12;
			}
		}
		return h;
	}
}
