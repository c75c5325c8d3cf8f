/*
 * Turns each accepted client channel into a two-way relay. It clones the template params with the
 * client channel and a fresh ClientInfo, then asks the configured connector for an upstream
 * channel. When that future succeeds, it builds one pooled tether handler per direction. Each
 * handler interrupts its peer when it finishes or times out, and both channels are closed once
 * both directions are done. createHandler returns straight away with a shared no-op handler, so
 * the accept path never waits on the upstream connect.
 */
package unnamed;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

import wc.utils.logging.logging;

public class ForwardingProxyHandlerFactory implements HandlerFactory
{
	private static final String tag             = "ForwardingProxyHandlerFactory";
	/**
	 * One instance is returned for every accepted connection; the real per-connection work happens
	 * in the tether handlers.
	 */
	private final        NoOpHandler handlers              = new NoOpHandler();
	/**
	 * Static, so ids are unique across all factory instances in the process; the first connection
	 * gets 1 and its handlers are named BrowserToServer:1 and ServerToBrowser:1.
	 */
	private static final AtomicLong connectionCounter      = new AtomicLong(0);
	private final ForwardingProxyConfig config;

	public ForwardingProxyHandlerFactory(ForwardingProxyConfig config)
	{
		this.config = config;
	}

	@Override
	public ChannelHandler2 createHandler(SocketChannel browser)
	{
		final String methodName = "createNewOpHandler";

		// The client address is stored in ConnectionStats first, because the ClientInfo built
		// below reads its source back from there.
		ConnectionStats.setLoggingInfo(browser.socket()
				.getInetAddress()
				.getHostAddress());
		ConnectionStats.setLocalPortFromSocket(browser.socket());
		final long connectionId = connectionCounter.incrementAndGet();

		// Cloning keeps the config's template free of this connection's channel and ClientInfo;
		// the thread id field is set to the client's remote port.
		ConnectionParams browserToServerParams = config.getParams()
				.clone()
				.setChannel(browser)
				.setClientInfo(new ClientInfo("ForwardingProxyHandlerFactory").setSource(ConnectionStats.getLoggingInfo())
						.setThreadId(browser.socket()
								.getPort()));

		if (logging.getInstance()
				.pproxyReady())
		{
			logging.getInstance()
					.pproxy(tag, methodName, "Creating forwarding connection for " + ConnectionStats.getLoggingInfo() + " on port " + browser.socket()
							.getPort());
		}
		// The connector may do its work on another thread, so both callbacks below can run after
		// createHandler has returned.
		CompletableFuture<SocketChannel> futureBrowserToServer = config.getConnector()
				.connect(browserToServerParams);

		// On failure the client channel is closed, since no relay will ever be attached to it;
		// returning null only completes the derived future, which is not used.
		futureBrowserToServer.exceptionally((e) ->
		{
			if (AppLogger.getInstance()
					.isErrorEnabled())
			{
				AppLogger.getInstance()
						.error(tag, methodName, String.format("ERROR: Unable to open connection for %s. %s", ChannelUtils.describe(browser), e));
			}
			try
			{
				browser.close();
			}
			catch (IOException e1)
			{
				if (AppLogger.getInstance()
						.isErrorEnabled())
				{
					AppLogger.getInstance()
							.error(tag, methodName, String.format("ERROR: Closing channel without destination %s. %s", ChannelUtils.describe(browser), e1));
				}
			}
			return null;
		});

		// Attached to the original future, so this runs only when the connect succeeded and never
		// after the exceptionally branch.
		futureBrowserToServer.thenAccept((server) ->
		{
			try
			{
				if (logging.getInstance()
						.pproxyReady())
				{
					logging.getInstance()
							.pproxy(tag, methodName, "Creating tethered connection for " + ConnectionStats.getLoggingInfo() + " on port " + browser.socket()
									.getPort() + " to " + (server != null ? ChannelUtils.describeBrief(server) : "Null"));
				}
				// Both handlers take selectors from the same pool and share the config's executor;
				// source and destination are swapped between them.
				TetherOpHandler browserToServer = new PooledTetherOpHandler(browser, server, config.getHandlerFactory()
																											.getOpenSelector(), "BrowserToServer:" + connectionId,
																				config.getExecutor());
				TetherOpHandler serverToBrowser = new PooledTetherOpHandler(server, browser, config.getHandlerFactory()
																											.getOpenSelector(), "ServerToBrowser:" + connectionId,
																				config.getExecutor());

				// Each side interrupts the other once it completes
				browserToServer.setOnComplete(new FutureTask<>(() ->
				{
					serverToBrowser.interrupt();
					return null;
				}));
				// A timeout in one direction interrupts the other and returns true.
				browserToServer.setTimeoutCheck(timeout -> { serverToBrowser.interrupt(); return true; });

				serverToBrowser.setOnComplete(new FutureTask<>(() ->
				{
					browserToServer.interrupt();
					return null;
				}));
				serverToBrowser.setTimeoutCheck(timeout -> { browserToServer.interrupt(); return true; });

				// Close both sockets once both directions have completed
				browserToServer.getCompletion()
						.thenCombine(serverToBrowser.getCompletion(), (v1, v2) ->
						{
							if (AppLogger.getInstance()
									.isTraceEnabled())
							{
								AppLogger.getInstance()
										.trace(tag, methodName, String.format("%d: Closing secured connection from %s to %s", connectionId, ChannelUtils.describe(browser), ChannelUtils.describe(server)));
							}
							try
							{
								browser.close();
							}
							catch (IOException e1)
							{
								if (AppLogger.getInstance()
										.isErrorEnabled())
								{
									AppLogger.getInstance()
											.error(tag, methodName, String.format("ERROR:%d: Closing browser connection %s. %s", connectionId, ChannelUtils.describe(browser), e1));
								}
							}
							try
							{
								server.close();
							}
							catch (IOException e1)
							{
								if (AppLogger.getInstance()
										.isErrorEnabled())
								{
									AppLogger.getInstance()
											.error(tag, methodName, String.format("ERROR:%d: Closing server connection %s. %s", connectionId, ChannelUtils.describe(browser), e1));
								}
							}
							return null;
						});

				// Starts the first read on each side; because PooledTetherOpHandler queues the
				// work on the executor, these calls return without blocking this thread.
				browserToServer.handleOperation(SelectionKey.OP_READ, browser);
				serverToBrowser.handleOperation(SelectionKey.OP_READ, server);
			}
			catch (IOException e)
			{
				if (AppLogger.getInstance()
						.isErrorEnabled())
				{
					AppLogger.getInstance()
							.error(tag, methodName, String.format("ERROR: Unable to find selector for %s. %s", ChannelUtils.describe(browser), e));
				}
				try
				{
					browser.close();
				}
				catch (IOException e1)
				{
					if (AppLogger.getInstance()
							.isErrorEnabled())
					{
						AppLogger.getInstance()
								.error(tag, methodName, String.format("ERROR: Closing channel without selector for %s. %s", ChannelUtils.describe(browser), e1));
					}
				}
			}
		});

		// Logged when the accept is handled, which may be before the upstream connection exists.
		if (AppLogger.getInstance()
				.isTraceEnabled())
		{
			AppLogger.getInstance()
					.trace(tag, methodName, String.format("Accepted and handled connection %s", ChannelUtils.describe(browser)));
		}
		return handlers;
	}

	@Override
	public DeviceAddress getManager()
	{
		// Every handler from this factory reports the fixed fourSerial manager.
		return DeviceAddress.fourSerial;
	}

	/**
	 * Intentionally does nothing for this factory.
	 */
	@Override
	public void registerId(String idToRegister)
	{

	}
}
