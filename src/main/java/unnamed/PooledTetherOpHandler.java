/*
 * Tether handler that moves each operation and error callback onto an executor, so the thread
 * delivering the event is not held while data is copied.
 */
package unnamed;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;

public class PooledTetherOpHandler extends TetherOpHandler
{
	private static final String          tag   = "PooledTetherOpHandler";
	private final        ExecutorService executor;

	public PooledTetherOpHandler(SocketChannel source, SocketChannel destination, SelectorRegistrar coupledSelector, String connectionName, ExecutorService executor)
	{
		// The connection name gets a Pooled prefix, for example PooledBrowserToServer:1.
		super(source, destination, coupledSelector, "Pooled"+connectionName);
		this.executor = executor;
	}

	@Override
	public void handleOperation(int operation, SelectableChannel channel)
	{
		// The inherited operation field is reset to 0 before queuing; the queued call receives the
		// operation through its argument.
		this.operation = 0;
		executor.execute(() -> super.handleOperation(operation, channel));
	}

	@Override
	public void handleError(SelectorThread.ChannelError kind)
	{
		// Errors are queued on the same executor as operations.
		executor.execute(() -> super.handleError(kind));
	}
}
