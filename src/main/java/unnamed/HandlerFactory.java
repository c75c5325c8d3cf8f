/*
 * Creates a handler per accepted client socket and exposes its manager.
 */
package unnamed;

import java.nio.channels.SocketChannel;

public interface HandlerFactory
{
	ChannelHandler2 createHandler(SocketChannel aClientSocket);
	DeviceAddress getManager();
    void registerId(String aKey);
}
