package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds the metric records of the connections until the metric listeners are in place, then
 * hands them, in order and on its own thread, to the sink given at start.
 */
public class ConnectionTracker2 implements RecordSink
{
	private final BlockingQueue<MetricLogRecord> pending = new LinkedBlockingQueue<>();
	private EventSink<MetricLogRecord> sink;
	private Thread worker;

	@Override
	public void handle( MetricLogRecord record )
	{
		this.pending.offer( record );
	}

	/**
	 * Starts handing the held and the coming records to the sink.
	 */
	public synchronized void start( EventSink<MetricLogRecord> sink )
	{
		if ( this.worker != null )
			return;
		this.sink = sink;
		this.worker = new Thread( this::deliver, "ConnectionTracker2" );
		this.worker.setDaemon( true );
		this.worker.start();
	}

	/**
	 * Stops the thread; the records still held are handed on, then the sink is told it is done.
	 */
	public synchronized void stop()
	{
		if ( this.worker == null )
			return;
		this.worker.interrupt();
		try
		{
			this.worker.join( 5000L );
		}
		catch ( InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
		this.worker = null;
		MetricLogRecord record;
		while ( ( record = this.pending.poll() ) != null )
			this.sink.onResult( record );
		this.sink.onDone();
	}

	private void deliver()
	{
		try
		{
			while ( !Thread.currentThread().isInterrupted() )
				this.sink.onResult( this.pending.take() );
		}
		catch ( InterruptedException e )
		{
			// stopped
		}
	}
}
