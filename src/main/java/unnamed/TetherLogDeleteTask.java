package unnamed;

import java.io.File;
import java.util.Date;

import wc.utils.logging.logging;

/**
 * Daily task that deletes the tether log files ("tether*.txt", see TetherFileHandler and
 * ProxyTetherFileHandler) in the log directory that are older than
 * wc.tether.logs.delete.days (default 30).
 */
public class TetherLogDeleteTask extends TimerTask2 {

	private static final String TAG = "TetherLogDeleteTask";

	private final String directory;

	public TetherLogDeleteTask(final String directory) {
		this.directory = directory;
	}

	@Override
	public String getName() {
		return "Tether Log Delete Task";
	}

	@Override
	public Date getFirstDate() {
		return nextOccurrenceAtHour(Integer.parseInt(System.getProperty("wc.logfiles.delete.schedule.hour", "3")));
	}

	@Override
	public long getRepeatDelay() {
		return hoursToMillis(24);
	}

	@Override
	public void doTask() {
		final int days = Integer.parseInt(System.getProperty("wc.tether.logs.delete.days", "30"));
		final long limit = System.currentTimeMillis() - hoursToMillis(24) * days;
		final File[] files = new File(directory).listFiles(
				f -> f.isFile() && f.getName().startsWith("tether") && f.getName().endsWith(".txt")
						&& f.lastModified() < limit);
		if (files == null) {
			return;
		}
		for (final File file : files) {
			if (!file.delete() && logging.getInstance().perrReady()) {
				logging.getInstance().perr(TAG, "doTask", "Unable to delete " + file);
			}
		}
	}
}
