/*
 * Opens a plain TCP connection to a fixed host and port without any proxy handshake. The work runs
 * asynchronously and the result is delivered through the returned future. The params supply only
 * the accepted client channel, which is read for logging context.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CompletableFuture;

public class DirectConnectionBuilder implements ConnectionBuilder
{
	private static final String tag = "DirectConnectionBuilder";
	private final String host;
	private final int port;

	/**
	 * These fixed values are the target of every connect call; the host and port inside the passed
	 * params are not used here.
	 */
	public DirectConnectionBuilder(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	@Override
	public CompletableFuture<SocketChannel> connect(ConnectionParams params)
	{
		final String methodName = "getConnection";

		CompletableFuture<SocketChannel> future = new CompletableFuture<>();
		// With no executor argument, runAsync runs on the common ForkJoinPool, and the future is
		// completed from that thread.
		CompletableFuture.runAsync(() ->
		{
			SocketChannel socketChannel = null;
			try
			{
				// A null params channel throws NullPointerException here, which the
				// RuntimeException branch turns into an exceptionally completed future.
				ConnectionStats.setLoggingInfo(params.getChannel()
						.socket()
						.getInetAddress()
						.getHostAddress());
				ConnectionStats.setLocalPortFromSocket(params.getChannel()
						.socket());
				socketChannel = SocketChannel.open();
				// Connects while still in blocking mode, then switches to non-blocking so
				// selector-driven handlers can use the channel.
				socketChannel.connect(new InetSocketAddress(host, port));
				socketChannel.configureBlocking(false);
				if (AppLogger.getInstance()
						.isTraceEnabled())
				{
					AppLogger.getInstance()
							.trace(tag, methodName, String.format("Forwarding connection opened: %s", ChannelUtils.describe(socketChannel)));
				}
				future.complete(socketChannel);
			}
			catch (IOException | RuntimeException e)
			{
				// Closes a half-opened channel so that a failure after open does not leave a
				// socket behind; a close error is deliberately swallowed.
				if (socketChannel != null)
				{
					try
					{
						socketChannel.close();
					}
					catch (IOException ignored)
					{
					}
				}
				if (AppLogger.getInstance()
						.isErrorEnabled())
				{
					AppLogger.getInstance()
							.error(tag, methodName, String.format("Error opening up socket. %s", e));
				}
				future.completeExceptionally(e);
			}
		});

		return future;
	}
}
