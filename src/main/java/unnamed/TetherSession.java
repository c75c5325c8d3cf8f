package unnamed;

/**
 * this is a convenience wrapper for log writing
 */
public class TetherSession implements TetherWriter, MessagePoster 
{
	private TetherLogBroker tetherHandler;
	private TetherWriterSession tetherSource;
	
	@Override
	public void postMessage(String outputFile) 
	{
		// A new file is created each time this is called.
		close();
		tetherSource = new TetherWriterSession(outputFile, ".tether");
		tetherHandler = new TetherLogBroker(tetherSource);
		JobQueueManager.getInstance().getQueue().addJob(tetherHandler);
		JobQueueManager.getInstance().start();
	}
	
	@Override
	public void postEvent(TetherRecord tetherRecord) 
	{
		// Calling this before postMessage throws NullPointerException, because no handler exists
		// yet.
		tetherHandler.publish(tetherRecord);
	}
	
	@Override
	public void close() 
	{
		// This does nothing if postMessage never ran or close already ran, because the handler is
		// nulled at the end.
		if (tetherHandler == null)
			return;
		// The handler leaves the queue first, then pending output is flushed, then the source is
		// finished.
		JobQueueManager.getInstance().getQueue().removeJob(tetherHandler);
		tetherHandler.flush();
		if (tetherSource != null)
			tetherSource.onDone();
		
		tetherHandler = null;
	}

	/**
	 * Writes the client of a forwarded connection to the tether log; ignored while no log is open.
	 */
	@Override
	public void add(ClientInfo info)
	{
		if (tetherHandler != null)
			postEvent(new TetherRecord(info.toString()));
	}
}
