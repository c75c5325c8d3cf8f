/*
 * Contract for the component that ties connection handlers to socket channels: registering them
 * for interest operations, removing them by channel or singly, closing channels with a reason,
 * tuning selectors, pool size and idle timeout, and nesting child managers.
 */
package unnamed;

import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.FutureTask;

public interface ConnectionManager {
	/**
	 * ops is a SelectionKey interest set; SiteConnection passes OP_READ to register either side of
	 * a proxied pair.
	 */
	public void register(ConnectionRequest data, SocketChannel channel, int ops);
	public Set<ConnectionRequest> removeHandlers(SocketChannel channel);
	public void removeHandler(ConnectionRequest handler, boolean acquireSemaphore);
	public void closeConnection(SocketChannel channel, CloseReason reason);
	public void setIdleTimeout(long timeout);
	public void useMultipleSelectorsSet(boolean useMultiple);
	public void selectorLimitSet(int limit);
	public void setPoolSize(int poolSize);
	public void cleanup();
	public void addChildManager(ConnectionManager manager);
	public int getKeyCount();
	public int getMaxSimultaneousRegisters();
	boolean isBlockingEnabled();
	boolean isLoggingEnabled();
	FutureTask<ChannelResult> getSnapshotTask();
}
