/*
 * Forwards records to a delegate and flushes it on a timer every flushDelay, starting one delay
 * after construction. reset cancels the timer for good, so after a reset this instance never
 * flushes on its own again.
 */
package unnamed;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

public class PeriodicFlush implements ClosableListener {
	private final ClosableListener delegate;
	/**
	 * A daemon timer does not keep the JVM alive. Its thread calls close at the same time as
	 * callers may be calling accept, so the delegate receives calls from both threads.
	 */
	private final Timer timer = new Timer(true);
	
	public PeriodicFlush(ClosableListener delegate, Duration flushDelay) {
		this.delegate = delegate;
		
		// A zero or negative duration makes scheduleAtFixedRate throw IllegalArgumentException
		// from the constructor.
		long flushDelayMillis = flushDelay.toMillis();
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				if (AppLogger.getLogger().isDebugEnabled()) {AppLogger.getLogger().debug("PeriodFlush", "run", "Flushing metric buffered log hit action");}
				close();				
			}
		}, flushDelayMillis, flushDelayMillis);
	}

	@Override
	public void close() {
		delegate.close();		
	}

	@Override
	public void accept(MetricLogRecord metric) {
		delegate.accept(metric);		
	}

	@Override
	public void reset() {
		timer.cancel();
		delegate.reset();		
	}
	
}
