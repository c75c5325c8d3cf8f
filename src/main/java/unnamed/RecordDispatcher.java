package unnamed;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fans each transaction out to every registered filter.
 */
public class RecordDispatcher extends AbstractJobSender {
	public static final JobName LOG_TYPE = () -> "RTM_LOG_HIT";
	
	private final BlockingDeque<RecordFilter> filters = new LinkedBlockingDeque<>();
	private final BlockingDeque<MetricLogRecord> pending = new LinkedBlockingDeque<>();
	private final DeviceAddress connection;
	private final AtomicInteger count = new AtomicInteger(0);
	
	public RecordDispatcher(DeviceAddress connection) {
		this.connection = connection;
	}

	public void dispatch(MetricLogRecord transaction) {
		// Counts every transaction, including those dropped because no filter is registered.
		count.incrementAndGet();
		if (filters.size() > 0) {
			try {
				pending.putLast(transaction);
				// Each posted job empties the whole pending queue in FIFO order, so one job may
				// deliver several transactions and later jobs may find nothing.
				post(() -> {
					MetricLogRecord t; 
					while ((t = pending.poll()) != null) {
						for (RecordFilter f : filters) {
							f.offer(t);
						}
					}
				});
			} catch (InterruptedException ex) {
				// Interrupted while queueing; the hit is not posted.
			}
		}
	}

	public void addFilter(RecordFilter f) {
		try {
			filters.put(f);
		} catch (InterruptedException ex) {
			// Interrupted; the filter is not added.
		}
	}

	public void removeFilter(RecordFilter f) {
		// Removes one registration only; a filter added twice stays registered once.
		filters.removeFirstOccurrence(f);
	}

	@Override
	public JobName getTask() {
		return LOG_TYPE;
	}

	public int getCount() {
		return this.count.get();
	}
}
