/*
 * Contract for asynchronously opening the outbound channel that an accepted client connection will
 * be relayed to.
 */
package unnamed;

import java.nio.channels.SocketChannel;
import java.util.concurrent.CompletableFuture;

public interface ConnectionBuilder
{
	CompletableFuture<SocketChannel> connect(ConnectionParams incoming);
}
