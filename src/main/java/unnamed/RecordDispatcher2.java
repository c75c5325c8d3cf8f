/*
 * Routes web log records to a LogBroker job after start. Before start and after stop, the no-op
 * consumer drops every record.
 */
package unnamed;

import java.util.function.Consumer;

public class RecordDispatcher2
{
	private static final Consumer<WebLogRecord> NO_OP = r -> {};
	public LogBroker handler;
	public Consumer<WebLogRecord> consumer = NO_OP;

	public void start(WebLogSession source)
	{
		handler = new LogBroker(source);
		JobQueueManager.getInstance().getQueue().addJob(handler);
		JobQueueManager.getInstance().start();
		// The publishing consumer is swapped in last, after the broker is queued and the manager
		// is started.
		consumer = r -> handler.publish(r);
	}

	public void dispatch(WebLogRecord record)
	{
		consumer.accept(record);
	}

	public void stop()
	{
		// Calling stop before start, or calling it twice, does nothing. The consumer returns to
		// NO_OP before the broker is removed and cleared, so later dispatches are dropped.
		if (null != handler)
		{
			consumer = NO_OP;
			JobQueueManager.getInstance().getQueue().removeJob(handler);
			handler.clear();
			handler = null;
		}
	}
}
