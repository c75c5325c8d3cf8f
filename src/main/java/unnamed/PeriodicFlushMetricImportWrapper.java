/*
 * Wraps a MetricImporter and forwards every call to it, while a daemon Timer calls the delegate's
 * flush once per period, starting one period after construction. setTarget ties the timer to the
 * target. An empty target cancels it, and a present target creates a new Timer when none is
 * running, since a cancelled Timer cannot schedule again. The delegate receives flush calls from
 * the timer thread alongside accept and flush calls from the caller's threads. The timer thread is
 * a daemon, so it does not keep the JVM alive.
 */
package unnamed;

import java.time.Duration;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

public class PeriodicFlushMetricImportWrapper extends MetricImporter {

    private final String NAME = PeriodicFlushMetricImportWrapper.class.getSimpleName();

    private final String description;
    private final MetricImporter delegate;
    private Timer timer;
    private final long periodMillis;

    public PeriodicFlushMetricImportWrapper(MetricImporter delegate, Duration duration) {
        super(delegate.getRecordClass());
        this.delegate = delegate;
        this.description = String.format("%s(%s)",NAME,  delegate.getClass().getName());
        // The daemon flag means a pending flush does not hold up JVM exit.
        this.timer = new Timer("Timer-" + this.description, true);
        this.periodMillis = duration.toMillis();
        timer.scheduleAtFixedRate(createFlushTask(), periodMillis, periodMillis);
        ErrorReporter.get().log("System", ErrorReporter.LogLevel2.INFO, "Scheduled " + description + " to flush every " + duration);
    }
    
    private TimerTask createFlushTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (AppLogger.get().isTraceEnabled()) {
                    AppLogger.get().trace(description, "run", "Flushing buffered metric import data.");
                }
                delegate.flush();
            }
        };
    }

    @Override
    public boolean test(Class type) {
        return delegate.test(type);
    }

    @Override
    public void setTarget(Optional<MetricServerConfiguration> target) {
        // An empty target cancels flushing and clears the field, so that a later present target is
        // recognised as needing a new Timer.
        if (!target.isPresent()) {
            if (timer != null) {
                timer.cancel();
                timer = null;
                ErrorReporter.get().log("System", ErrorReporter.LogLevel2.INFO, "Canceled scheduled " + description + " flush.");
            }

        } else {
            if (timer == null) {
                timer = new Timer("Timer-" + NAME, true);
                timer.scheduleAtFixedRate(createFlushTask(), periodMillis, periodMillis);
                ErrorReporter.get().log("System", ErrorReporter.LogLevel2.INFO, "Re-Scheduled " + description + " to flush every " + periodMillis + " seconds.");
            }
        }
        // The delegate always receives the target, whichever branch ran.
        delegate.setTarget(target);
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public void accept(LogEntry r) {
        delegate.accept(r);
    }

    @Override
    public void flush() {
       delegate.flush();
    }
}
