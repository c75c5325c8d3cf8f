/*
 * The contract a selector loop uses to drive one proxied connection as a Runnable. The loop sets
 * the interest and ready operation bits, runs the connection, asks whether it has idled past a
 * limit, and closes it with a reason. It also exposes the channel wrapper and per-request filter
 * and timing objects.
 */
package unnamed;

public interface ConnectionRequest extends Runnable {

	public long getConnectionId();

	public int getInterestOps();

	public int getChannelInterestOps();

	public void setInterestOps(int interestOps);

	public int getReadyOps();

	public void setReadyOps(int readyOps);

	public void setChannelWrapper(ProxyChannelWrapper channelWrapper);

	public ProxyChannelWrapper getChannelWrapper();

	// Determine if valid connection
	public boolean isExpired(long idleMs);
	
	public void onClose(CloseReason closeReason);
	
	public void close(final boolean disableReading, final CloseReason closeReason);

	public void markWritten();
	
	public ConnectionInfo getRequestFilter();
	public RequestTiming getContext();
}
