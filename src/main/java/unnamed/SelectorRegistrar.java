/*
 * Registers and unregisters handler-channel pairs with a selector, and offers idle cleanup, a key
 * count and a snapshot task.
 */
package unnamed;

import java.nio.channels.SelectableChannel;
import java.util.concurrent.FutureTask;

public interface SelectorRegistrar
{
	void register(ChannelHandler2 aAttachment, SelectableChannel aChannel);

	void unregister(ChannelHandler2 aAttachment, SelectableChannel aChannel);

	void cleanup(int idleSeconds);

	int getKeyCount();

	FutureTask<ChannelResult> getSnapshotTask();
}
