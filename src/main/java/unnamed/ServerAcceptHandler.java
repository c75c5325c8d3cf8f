/*
 * Listens on one TCP port with a non-blocking server channel and hands each accepted client to a
 * handler from the factory. open binds the channel and registers it with a selector registrar,
 * after which the selector calls handleOperation on accept readiness and getInterestOps to learn
 * whether to keep accepting. When the event stream reports a hard connection limit, interest drops
 * to zero and a one-time wait calls resetConnectionLimit to re-register once that limit resolves.
 * closeSocket unregisters and closes the channel, handleError closes it as well, and from then on
 * isExpired reports true.
 */
package unnamed;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import wc.utils.event.WCEventThread;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

public class ServerAcceptHandler implements ChannelHandler2
{
	private static final String	TAG		= "ServerAcceptHandler";
    private final String        logPrefix;
	private final int			port;
	
	private final	HandlerFactory		handlerFactory;
	private ServerSocketChannel				serverChannel;
	private SelectorRegistrar				registrar;
	/**
	 * Set when the hard limit is first seen and cleared by resetConnectionLimit, which may run on
	 * another thread, so the wait and the audit warning happen once per limit episode.
	 */
	private volatile boolean				limitReached;
	/**
	 * Random per instance; registered with the factory in the constructor and returned by getId.
	 */
	private final	String					instanceId;
	
	/**
	 * Rejects a port below 1 or a null factory before the id is registered with the factory.
	 */
	public ServerAcceptHandler(int aPort, HandlerFactory aHandlerFactory) throws IllegalArgumentException
	{
		serverChannel = null;
		registrar = null;
		limitReached = false;
		instanceId = UUID.randomUUID().toString();
		
		if (aPort < 1)
			throw new IllegalArgumentException("Port cannot be less than 1: " + aPort);

        if (null == aHandlerFactory)
            throw new IllegalArgumentException("Factory cannot be null");

		port = aPort;
		handlerFactory = aHandlerFactory;
        handlerFactory.registerId(instanceId);
        logPrefix = "Proxy-" + this.port;
	}

	/**
	 * Binds to the given host when present and falls back to the port on all interfaces if that
	 * bind fails with BindException; other IOExceptions propagate before anything is registered.
	 */
	public void open(SelectorRegistrar aRegistrar, Optional<String> aBindHost, ServiceStatusEvent.EventKind aReason) throws IOException
	{
		serverChannel = ServerSocketChannel.open();
		if (aBindHost.isPresent())
		{
			try
			{
				serverChannel.bind(new InetSocketAddress(aBindHost.get(), port));
				if (AppLogger.getInstance().isLoggingEnabled())
					AppLogger.getInstance().info(TAG, "openSocket", String.format("Proxy port %d bound to %s", port, aBindHost.get()));
			}
			catch (BindException e)
			{
				if (AppLogger.getInstance().isLoggingEnabled())
					AppLogger.getInstance().error(TAG, "openSocket", String.format("ERROR: Could not bind to %s for port %d. %s", aBindHost.get(), port, e));
				// The fallback runs only for BindException, so a bad host still leaves the port
				// open on every interface.
				serverChannel.socket().bind(new InetSocketAddress(port));
			}
		}
		else
		{
			serverChannel.socket().bind(new InetSocketAddress(port));
		}

		serverChannel.socket().setReuseAddress(true);
		// A channel has to be non-blocking before it can be registered with a selector.
		serverChannel.configureBlocking(false);
		
		if (logging.getInstance().pproxyReady())
			logging.getInstance().pproxy(TAG,"openSocket",logPrefix + ":Opened NIO Proxy Server on host(" + ChannelAddressFormatter.formatChannel(serverChannel) + ").");
		loggingEvent.system(logPrefix + ":Opened NIO Proxy Server on host(" + ChannelAddressFormatter.formatChannel(serverChannel) + ").");

		// An OPENED status event with the caller's reason is queued for listeners.
		ServiceStatusEvent sse = new ServiceStatusEvent(port,new Date(),ServiceStatusEvent.OpenState.OPENED,aReason);
		WCEventThread.getInstance().queueEvent(sse);

		// Kept so closeSocket can unregister and resetConnectionLimit can register again later.
		registrar = aRegistrar;
		aRegistrar.register(this,serverChannel);
	}

	/**
	 * Does nothing once closed; unregisters before closing, and the finally block clears
	 * serverChannel even if close throws, so isExpired turns true and getInterestOps returns 0.
	 */
	public void closeSocket (ServiceStatusEvent.EventKind aReason) throws IOException
	{
		if (serverChannel != null)
		{
			try
			{
				if (registrar != null)
				{
					registrar.unregister(this, serverChannel);
					registrar = null;
				}

				serverChannel.close();
				if (logging.getInstance().pproxyReady())
					logging.getInstance().pproxy(TAG,"closeSocket",logPrefix + ":Closed NIO Proxy Server on host/port(" + ChannelAddressFormatter.formatChannel(serverChannel) + "/" + port + ").");
				loggingEvent.system(logPrefix + ":Closed NIO Proxy Server on host/port(" + ChannelAddressFormatter.formatChannel(serverChannel) + "/" + port + ").");

				ServiceStatusEvent sse = new ServiceStatusEvent(port,new Date(),ServiceStatusEvent.OpenState.CLOSED,aReason);
				WCEventThread.getInstance().queueEvent(sse);
			}
			finally
			{
				serverChannel = null;
			}
		}
	}

	/**
	 * Logs the error and closes the listener with an ERROR reason carrying the error's name; an
	 * IOException from closing is only logged.
	 */
	@Override
	public void handleError(SelectorThread.ChannelError aError)
	{
		final String METHOD_NAME = "handleError";
		
		if (logging.getInstance().pproxyReady())
			logging.getInstance().pproxy(TAG,METHOD_NAME, logPrefix + ":ERROR: " + aError);
		loggingEvent.systemError(logPrefix + ":ERROR: " + aError);

		try
		{
			closeSocket(ServiceStatusEvent.EventKind.ERROR.withDetail(aError.name()));
		}
		catch (IOException e)
		{
			if (logging.getInstance().pproxyReady())
				logging.getInstance().perr(TAG,METHOD_NAME,logPrefix + ":ERROR: While closing server socket due to (" + aError + ")." + e);
		}
	}

	/**
	 * Accepts at most one connection per call; any ready set without OP_ACCEPT is only logged.
	 */
	@Override
	public void handleOperation(int aReadyOperations, SelectableChannel aChannel)
	{
		final String METHOD_NAME = "handleOperation";
		
		SocketChannel acceptSocket = null;
		ConnectionStats.setLocalPort(port);
		
		if ((aReadyOperations & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT)
		{
			try
			{
				// On a non-blocking channel accept returns null when no connection is pending,
				// which the else branch below logs.
				acceptSocket = serverChannel.accept();
				if (acceptSocket != null)
				{
					ConnectionCounter.getInstance().incrementAttempts();

					if (logging.getInstance().pproxyReady())
						logging.getInstance().pproxy(TAG,METHOD_NAME, "New connection to server " + ChannelAddressFormatter.formatChannel(acceptSocket) + ". Number of connections handled (" + ConnectionCounter.getInstance().getAttempts() + ")");

					// Set new socket to non-blocking
					acceptSocket.configureBlocking(false);
					if (StatsCounter.getInstance().isEnabled())
						StatsCounter.getInstance().incrementCount();

					// Create a handler based on port
					ChannelHandler2 impl = handlerFactory.createHandler(acceptSocket);
					// The handler gets an immediate read call on the new socket; this class does
					// not register the accepted socket with the registrar.
					impl.handleOperation(SelectionKey.OP_READ,acceptSocket);
					
					if (logging.getInstance().pproxyReady())
						logging.getInstance().pproxy(TAG,METHOD_NAME,"Handeled new connection to server " + ChannelAddressFormatter.formatChannel(acceptSocket));
				}
				else
				{
					if (logging.getInstance().pproxyReady())
						logging.getInstance().pproxy(TAG,METHOD_NAME,logPrefix + "No connections ready for accept operation.");
				}
			}
			catch (IOException e)
			{
				if (logging.getInstance().pproxyReady())
				{
					logging.getInstance().pproxy(TAG,METHOD_NAME,"ERROR: Unable to accept socket channel (" + (acceptSocket != null ? ChannelAddressFormatter.formatChannel(acceptSocket) : "") + ")." + e);
					logging.getInstance().perrStackTrace(TAG,METHOD_NAME,e);
				}
				// If setup fails after the accept succeeded, the client socket is closed so it is
				// not left open without a handler.
				if (acceptSocket != null)
				{
					try
					{
						acceptSocket.close();
					}
					catch (IOException e2)
					{
						if (logging.getInstance().perrReady())
							logging.getInstance().perr(TAG,METHOD_NAME,"ERROR: Closing socket channel (" + ChannelAddressFormatter.formatChannel(acceptSocket) + ")." + e2);
					}
				}
			}
		}
		else
		{
			if (logging.getInstance().pproxyReady())
				logging.getInstance().pproxy(TAG,METHOD_NAME,logPrefix + "Invalid ready operation for proxy server (" + aReadyOperations + ")");
		}
	}

	/**
	 * Returns 0 while the hard limit is in force or after the channel is closed, otherwise
	 * OP_ACCEPT.
	 */
	@Override
	public int getInterestOps()
	{
		if (ServiceLocator.getEventStream(handlerFactory.getManager()).snapshot().isHardLimited())
		{
			if (limitReached == false)
			{
				limitReached = true;
				// Only the first check that sees the limit schedules resetConnectionLimit for when
				// the HARD limit reaches RESOLVED and writes the audit warning with capacity, port
				// and connection count.
				ServiceLocator.getEventStream(handlerFactory.getManager()).snapshot().awaitState(ConnectionLimiter.Limit.HARD,ConnectionLimiter.State.RESOLVED,this::resetConnectionLimit);

				LicenseInfo2 cl = ServiceLocator.getDefaultAccess().getLicense(handlerFactory.getManager().getSerialNumber());
				AuditLog.getInstance().warn(
						cl.getCompanyName(),
					AuditLog.LogLevel2.CONNECTIONS,
					String.format(
							"Hard connection limit %d reached on port %d with %d connections. Disable new connections.",
							ServiceLocator.getEventStream(handlerFactory.getManager()).capacity(),
							cl.getPort(),
							ServiceLocator.getEventStream(handlerFactory.getManager()).size()));
			}

			return 0;
		}
		else
		{
			return serverChannel == null ? 0 : SelectionKey.OP_ACCEPT;
		}
	}

	/**
	 * Registers the listener again so the registrar can pick up OP_ACCEPT, then clears
	 * limitReached so a later limit warns again.
	 */
	public void resetConnectionLimit()
	{
		// Fields are copied to locals so a concurrent closeSocket clearing them cannot pass null
		// to register.
		SelectorRegistrar r = registrar;
		ServerSocketChannel ch = serverChannel;
		if (r != null && ch != null)
			r.register(this, ch);
		// Cleared even when the channel is already closed; getInterestOps still returns 0 then
		// because serverChannel is null.
		limitReached = false;

		LicenseInfo2 l = ServiceLocator.getDefaultAccess().getLicense(handlerFactory.getManager().getSerialNumber());
		AuditLog.getInstance().log(
				l.getCompanyName(),
			AuditLog.LogLevel2.CONNECTIONS,
			String.format(
					"Hard connection limit reset on port %d with %d connections. Enable new connections.",
					l.getPort(),
					ServiceLocator.getEventStream(handlerFactory.getManager()).size()));
	}

	@Override
	public String getLabel()
	{
		return logPrefix;
	}

	/**
	 * The timeout is ignored; the listener counts as expired only once its channel has been
	 * closed.
	 */
	@Override
	public boolean isExpired(long aTimeout)
	{
		return (serverChannel == null);
	}
	
	public final int getPort()
	{
		return port;
	}

	@Override
	public String getId()
	{
		return instanceId;
	}
}
