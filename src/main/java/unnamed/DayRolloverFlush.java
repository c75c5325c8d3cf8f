/*
 * Wraps another listener and flushes it whenever an incoming record's day of month differs from
 * the last day seen, so one flushed batch does not mix days. close and reset pass straight through
 * to the delegate.
 */
package unnamed;

import java.time.ZoneId;
import java.time.ZonedDateTime;

public class DayRolloverFlush implements ClosableListener {
	
	private final ClosableListener delegate;
	private final ZoneId zone;
	private int currentDay = -1;
	public DayRolloverFlush(ClosableListener delegate, ZoneId zone) {
		this.delegate = delegate;
		this.zone = zone;
		// Starts from today's day in the given zone, so the first record from any other day
		// flushes the delegate at once.
		this.currentDay = ZonedDateTime.now(zone).getDayOfMonth();
	}

	@Override
	public void close() {
		delegate.close();		
	}

	@Override
	public void accept(MetricLogRecord metric) {
		// Only the day of month is compared, and it is taken in the record's own zone rather than
		// this.zone. The same day number in a different month therefore does not trigger a flush.
		int day  = metric.getDateTime().getDayOfMonth();
		if (currentDay != day) {
			if (AppLogger.getLogger().isDebugEnabled()) {AppLogger.getLogger().debug("DayRolloverFlush", "act", String.format("Flushing metric buffered log hit action, "
					+ "because metric log day %d != currently logging day %d", day, currentDay));}
			close();
			currentDay = day;
		}
		delegate.accept(metric);
	}

	@Override
	public void reset() {
		delegate.reset();		
	}

}
