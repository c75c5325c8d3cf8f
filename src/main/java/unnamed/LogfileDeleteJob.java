package unnamed;

import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import wc.utils.logging.loggingEvent;

/**
 * Removes the imported data of a set of logfiles from the metric store, one logfile after the
 * other. The job fails when any delete fails; the others are still tried.
 */
public class LogfileDeleteJob extends AbstractJob
{
	private final List<LogfileImportData> logs;
	private final DeviceAddress source;
	private final Optional<String> metricIndex;

	public LogfileDeleteJob(String type, int priority, List<LogfileImportData> logs, DeviceAddress source, Optional<String> metricIndex)
	{
		super(type, priority);
		this.logs = logs;
		this.source = source;
		this.metricIndex = metricIndex;
		this.description = "Removing the imported data of " + logs.size() + " logfile(s)";
	}

	@Override
	public boolean performJob()
	{
		boolean ok = true;
		for (LogfileImportData log : logs) {
			if (isCancelled()) {
				return false;
			}
			try {
				String result = new DeleteLogDataTask(Paths.get(log.getFullPath()), metricIndex, source.getSerialNumber()).call();
				if (result == null || result.startsWith("ERROR")) {
					ok = false;
					loggingEvent.systemError("Unable to remove the imported data of " + log.getFullPath() + ": " + result);
				}
			} catch (Exception e) {
				ok = false;
				loggingEvent.systemError("Unable to remove the imported data of " + log.getFullPath() + ": " + e);
			}
		}
		return ok;
	}
}
