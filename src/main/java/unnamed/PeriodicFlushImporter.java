/*
 * Wraps another importer and flushes it on a daemon timer at a fixed rate, with the first flush
 * one period after construction. Records, flushes and configuration updates pass straight through
 * to the delegate. An empty configuration cancels the timer, and a present one restarts it if it
 * was cancelled, before the update reaches the delegate.
 */
package unnamed;

import java.time.Duration;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import wc.reporter.parsers.records.vpn.VpnConnectionRecord;

public class PeriodicFlushImporter implements VpnConnectionImporter {
	private final String wrapperName = "PeriodicFlushVpnConnectionImportWrapper";
	private final VpnConnectionImporter delegate;
	private Timer timer;
	private final long periodMillis;

	public PeriodicFlushImporter(VpnConnectionImporter delegate, Duration period) {
		// The true flag makes the timer thread a daemon, so it does not keep the JVM alive.
		this.timer = new Timer("Timer-" + wrapperName, true);
		this.delegate = delegate;
		this.periodMillis = period.toMillis();
		timer.scheduleAtFixedRate(createFlushTask(), periodMillis, periodMillis);
		ErrorReporter.instance().log("System", ErrorReporter.LogLevel2.INFO, "Scheduled VpnConnectionImporter to flush every " + period);
	}
	
	private TimerTask createFlushTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (AppLogger.instance().isWarnEnabled()) {
					AppLogger.instance().warn(wrapperName, "run", "Flushing buffered vpn connection metric import data.");
				}
				delegate.flush();
			}
		};
	}

	@Override
	public void updateConfig(Optional<MetricServerConfiguration> config) {
		if(!config.isPresent()) {
			if(timer != null) {
				timer.cancel();
				timer = null;
				ErrorReporter.instance().log("System", ErrorReporter.LogLevel2.INFO, "Canceled scheduled VpnConnectionImporter flush.");
			}
		} else {
			if(timer == null) {
				timer = new Timer("Timer-" + wrapperName, true);
				timer.scheduleAtFixedRate(createFlushTask(), periodMillis, periodMillis);
				// The log uses integer division: a period of 90500 ms is reported as 90 seconds.
				ErrorReporter.instance().log("System", ErrorReporter.LogLevel2.INFO, "Re-Scheduled VpnConnectionImporter to flush every " + (periodMillis / 1000) + " seconds.");
			}
		}
		this.delegate.updateConfig(config);
	}

	@Override
	public void flush() {
		this.delegate.flush();
	}

	@Override
	public void accept(VpnConnectionRecord record) {
		this.delegate.accept(record);
	}
}
