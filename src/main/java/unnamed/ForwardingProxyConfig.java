/*
 * Chainable holder for what a forwarding proxy needs: the listening port, the connector strategy,
 * the per-connection params template, the selector pool and the executor for relay work.
 */
package unnamed;

import java.util.concurrent.ExecutorService;

public class ForwardingProxyConfig
{
	/**
	 * Decides how each outbound channel is opened, for example directly or after an HTTP proxy
	 * handshake.
	 */
	private ConnectionBuilder connector;
	private int port;
	/**
	 * Supplies selectors to the listener and to both tether handlers of every connection.
	 */
	private SelectorPool handlerFactory;
	/**
	 * Runs the queued read and error work of every PooledTetherOpHandler created for this proxy.
	 */
	private ExecutorService executor;
	/**
	 * Template only: ForwardingProxyHandlerFactory clones it for every accepted connection before
	 * filling in per-connection fields.
	 */
	private ConnectionParams params;

	public ConnectionBuilder getConnector()
	{
		return connector;
	}

	public ForwardingProxyConfig setConnector(ConnectionBuilder connector)
	{
		this.connector = connector;
		return this;
	}

	public int getPort()
	{
		return port;
	}

	public ForwardingProxyConfig setPort(int port)
	{
		this.port = port;
		return this;
	}

	public ConnectionParams getParams()
	{
		return params;
	}

	public ForwardingProxyConfig setParams(ConnectionParams params)
	{
		this.params = params;
		return this;
	}

	public ForwardingProxyConfig setHandlerFactory(SelectorPool handlerFactory)
	{
		this.handlerFactory = handlerFactory;
		return this;
	}

	public SelectorPool getHandlerFactory()
	{
		return handlerFactory;
	}

	public ForwardingProxyConfig setExecutor(ExecutorService executor)
	{
		this.executor = executor;
		return this;
	}

	public ExecutorService getExecutor()
	{
		return executor;
	}
}
