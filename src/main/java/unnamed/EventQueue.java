/*
 * Hands connection events to the tracker off the caller's thread: enqueue stores the event and
 * posts a job that drains every queued event in order, so a later job may find the deque already
 * empty.
 */
package unnamed;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class EventQueue extends AbstractJobSender
{
	private final ConnectionTracker tracker;
	private final BlockingDeque<ConnectionEvent> events = new LinkedBlockingDeque<>();

	public EventQueue(ConnectionTracker tracker)
	{
		this.tracker = tracker;
	}

	@Override
	public JobTask getTask()
	{
		return null;
	}

	public void enqueue(ConnectionEvent event)
	{
		try
		{
			events.putLast(event);
			post(() ->
			{
				ConnectionEvent e = null;
				while((e = events.poll()) != null)
				{
					tracker.trackConnection(e);
				}
			});
		} catch(InterruptedException e)
		{
			// give up; the event is dropped
		}
	}

}
