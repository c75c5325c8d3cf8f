/*
 * Lifecycle wrapper around one listening port that relays every accepted connection. open builds a
 * ServerAcceptHandler whose per-connection factory is a ForwardingProxyHandlerFactory sharing this
 * config. shutdown closes that listener. Failures in both directions are logged rather than
 * thrown, so callers learn of them only through the log.
 */
package unnamed;

import java.io.IOException;

public class ForwardingProxy
{
	private static final String tag = "ForwardingProxy";
	private final ForwardingProxyConfig config;
	/**
	 * Stays null until open has assigned it; shutdown does nothing while it is null.
	 */
	private ServerAcceptHandler proxy;

	public ForwardingProxy(ForwardingProxyConfig config)
	{
		this.config = config;
	}

	public void open(ServiceStatusEvent.EventKind reason)
	{
		final String methodName = "open";
		try
		{
			// The config's port is used both for the listener and in log text, and the same config
			// object is handed to the factory.
			proxy = new ServerAcceptHandler(config.getPort(), new ForwardingProxyHandlerFactory(config));
			// The listening socket is registered on a selector taken from the config's
			// SelectorPool, the same pool the tether handlers use later.
			proxy.open(config.getHandlerFactory()
					.getOpenSelector(), ServiceLocator.getReporterOverride(), reason);
			if (AppLogger.getInstance().isInfoEnabled())
			{
				AppLogger.getInstance().info(tag, methodName, String.format("Started forwarding proxy port %d because of %s", config.getPort(), reason.name()));
			}
		}
		catch (IOException e)
		{
			// A failed start is only logged; proxy may still hold the handler if construction
			// succeeded but open failed.
			if (AppLogger.getInstance().isErrorEnabled())
			{
				AppLogger.getInstance().error(tag, methodName, String.format("ERROR: Unable to start forwarding proxy on port %d. %s", config.getPort(), e));
			}
		}
	}

	public void shutdown(ServiceStatusEvent.EventKind reason)
	{
		final String methodName = "shutdown";
		if (proxy != null)
		{
			try
			{
				// Stopping closes the listening socket with the given reason.
				proxy.closeSocket(reason);
				if (AppLogger.getInstance().isInfoEnabled())
				{
					AppLogger.getInstance().info(tag, methodName, String.format("Stopped forwarding proxy port %d because of %s", config.getPort(), reason.name()));
				}
			}
			catch (IOException e)
			{
				if (AppLogger.getInstance().isErrorEnabled())
				{
					AppLogger.getInstance().error(tag, methodName, String.format("ERROR: Closing forwarding proxy port %d because of %s. %s", config.getPort(), reason.name(), e));
				}
			}
		}
	}
}
