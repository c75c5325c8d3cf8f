/*
 * Contract for a selector-attached channel handler: interest ops, readiness and error handling,
 * expiry, label and id.
 */
package unnamed;

import java.nio.channels.SelectableChannel;

public interface ChannelHandler2
{
	void handleError(SelectorThread.ChannelError aErrorThrowable);

	void handleOperation(int aReadyOps, SelectableChannel aChannel);

	int getInterestOps();

	String getLabel();
	
	boolean isExpired(long aTimeout);
	
	String getId();
}
