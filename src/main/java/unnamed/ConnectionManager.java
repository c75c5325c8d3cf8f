package unnamed;

import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.FutureTask;

/**
 * Contract for the selector layer that ProxyRunnable endpoints register with; register takes
 * SelectionKey interest ops, and SiteConnection also passes -1.
 */
public interface ConnectionManager {
	/**
	 * Called repeatedly for the same endpoint, for example OP_CONNECT again while a connect is
	 * still pending.
	 */
	public void register(ConnectionRequest data, SocketChannel channel, int ops);
	public Set<ConnectionRequest> getConnections(SocketChannel channel);
	public void setInterestEnabled(ConnectionRequest data, boolean interested);
	public void registerChannel(SocketChannel channel, CloseReason listener);
	public void setSelectTimeout(long timeout);
	public void useMultipleSelectorsSet(boolean useMultiple);
	public void selectorLimitSet(int limit);
	public void setPoolSize(int poolSize);
	public void start();
	public void addChildManager(ConnectionManager manager);
	public int getSelectorCount();
	public int getActiveCount();
	boolean isRunning();
	boolean isMultipleSelectors();
	FutureTask<ChannelResult> getFuture();
}
