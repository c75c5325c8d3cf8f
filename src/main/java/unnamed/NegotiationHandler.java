/*
 * Base for upstream proxy handshakes. connect is final and fixes the sequence; subclasses supply
 * only the request text. On a worker thread it opens a channel to the params host and port, builds
 * the request and posts the client info. It then writes the request in blocking mode and reads one
 * reply. The reply is accepted only if it begins with "HTTP/1.1 200", and the channel is then
 * handed back in non-blocking mode through the future; every other outcome closes the channel and
 * fails the future.
 */
package unnamed;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class NegotiationHandler
{
	private static final String tag                = "AbstractNegotiationHandler";
	public final ConnectionParams params;
	/**
	 * Static, so all handlers share 500 threads; more concurrent negotiations than that wait in
	 * the pool's queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(500);

	public NegotiationHandler(ConnectionParams params)
	{
		this.params = params;
	}

	public final CompletableFuture<SocketChannel> connect()
	{
		final String methodName = "channelActive";

		CompletableFuture<SocketChannel> future = new CompletableFuture<>();
		if (AppLogger.getInstance()
				.isTraceEnabled())
		{
			AppLogger.getInstance()
					.trace(tag, methodName, String.format("Creating async task for: %s:%d", params.getChannel()
							.socket()
							.getInetAddress()
							.getHostAddress(), params.getChannel()
							.socket()
							.getPort()));
		}

		CompletableFuture.runAsync(() ->
		{
			SocketChannel socketChannel = null;
			try
			{
				// Repeated here because this body runs on a pool thread, not the thread that
				// called connect.
				ConnectionStats.setLoggingInfo(getRemoteHost());
				ConnectionStats.setLocalPortFromSocket(params.getChannel()
						.socket());
				if (AppLogger.getInstance()
						.isDebugEnabled())
				{
					AppLogger.getInstance()
							.debug(tag, methodName, String.format("WTH?!?!?!?!:Client ip: %s, Client port %d", ConnectionStats.getLoggingInfo(), ConnectionStats.getLocalPort()));
				}
				socketChannel = SocketChannel.open();
				// Blocking connect; it completes or throws before the request is built.
				socketChannel.connect(new InetSocketAddress(params.getHost(), params.getPort()));
				socketChannel.configureBlocking(false);
				if (AppLogger.getInstance()
						.isDebugEnabled())
				{
					AppLogger.getInstance()
							.debug(tag, methodName, String.format("Forwarding connection opened: %s", ChannelUtils.describe(socketChannel)));
				}

				// If building the request throws, the ClientInfo below is never posted and the
				// catch closes the channel and fails the future.
				String message = buildConnectMessage(); // There can be an IOException from the message itself...

				// Posted after the request is built so it carries the error info the subclass
				// filled in.
				ServiceLocator.getMessagePoster(DeviceAddress.fourSerial).add(params.getClientInfo());

				if (AppLogger.getInstance()
						.isDebugEnabled())
				{
					AppLogger.getInstance()
							.debug(tag, methodName, String.format("Generated connect message for %s\n%s", ChannelUtils.describe(socketChannel), message));
				}

				if (AppLogger.getInstance()
						.isTraceEnabled())
				{
					AppLogger.getInstance()
							.trace(tag, methodName, "Allocating Send/Recv Buffer");
				}
				// One 1024-byte buffer is used for both the request and the reply. A longer
				// request throws BufferOverflowException, a RuntimeException handled by the catch
				// below.
				ByteBuffer buffer = ByteBuffer.allocate(1024);
				buffer.put(message.getBytes(Charsets.UTF_8));

				buffer.flip();

				if (AppLogger.getInstance()
						.isTraceEnabled())
				{
					AppLogger.getInstance()
							.trace(tag, methodName, "Retrieving proxy connection, hopefully it has already connected");
				}
				// Blocking mode makes the single write send every remaining byte and makes the
				// read wait for the first reply bytes.
				socketChannel.configureBlocking(true);
				socketChannel.write(buffer);

				buffer.clear();
				// Only this single read is inspected; any reply bytes arriving later are not read
				// here.
				int bytesRead = socketChannel.read(buffer);

				if (bytesRead > 0)
				{
					buffer.flip();
					// At most 15 bytes are decoded, enough for the 12-character status prefix;
					// "HTTP/1.1 200 Connection established" becomes "HTTP/1.1 200 Co" and passes,
					// while a 10-byte read cannot pass.
					String responseLine = new String(buffer.array(), 0, Math.min(15, bytesRead), Charsets.UTF_8);

					if (!responseLine.startsWith("HTTP/1.1 200"))
					{
						closeSocket(socketChannel);
						future.completeExceptionally(new Exception("Invalid response. " + responseLine));
					}
					else
					{
						// Returned to non-blocking mode because the tether handlers drive it
						// through a selector.
						socketChannel.configureBlocking(false);
						future.complete(socketChannel);
					}
				}
				else
				{
					// Covers a read of 0 bytes and end of stream, -1.
					closeSocket(socketChannel);
					future.completeExceptionally(new Exception("Invalid bytes read. " + bytesRead));
				}
			}
			catch (IOException | RuntimeException e)
			{
				if (AppLogger.getInstance()
						.isErrorEnabled())
				{
					AppLogger.getInstance()
							.error(tag, methodName, String.format("Error opening up socket. %s", e));
				}
				// closeSocket ignores null, which covers a failure before the channel was opened.
				closeSocket(socketChannel);
				future.completeExceptionally(e);
			}
		}, executor);

		return future;
	}

	private void closeSocket(SocketChannel socketChannel)
	{
		final String methodName = "closeSocket";

		if (null != socketChannel)
		{
			try
			{
				if (AppLogger.getInstance()
						.isTraceEnabled())
				{
					AppLogger.getInstance()
							.trace(tag, methodName, String.format("Closed client connection %s due to exception.", ChannelUtils.describe(socketChannel)));
				}
				socketChannel.close();
			}
			catch (IOException e)
			{
				if (AppLogger.getInstance()
						.isErrorEnabled())
				{
					AppLogger.getInstance()
							.error(tag, methodName, String.format("Error cleaning up bad socket. %s", e));
				}
			}
		}
	}

	public abstract String buildConnectMessage() throws IOException;

	/**
	 * Text form of the accepted client's IP, taken from the inbound channel's remote address.
	 */
	public String getRemoteHost() throws IOException
	{
		return ((InetSocketAddress) params.getChannel()
				.getRemoteAddress()).getAddress()
				.getHostAddress();
	}

	public InetSocketAddress getRemoteAddress() throws IOException
	{
		return (InetSocketAddress) params.getChannel()
				.getRemoteAddress();
	}

}
