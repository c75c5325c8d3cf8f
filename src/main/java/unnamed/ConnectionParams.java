/*
 * Mutable, chainable bag of per-connection settings. It carries the upstream host and port, the
 * accepted client channel, per-client reporting info, and the lookup services and handler class
 * used while negotiating. A template instance is held by the proxy config and cloned for each
 * accepted connection, so per-connection values do not leak between clients.
 */
package unnamed;

import java.nio.channels.SocketChannel;

public class ConnectionParams
{
	private String                                host;
	private int                                   port;
	private SocketChannel                         channel;
	private ClientInfo                            clientInfo;
	private FilterService dnsResolver;
	private ClientRegistry               redirectLog;
	/**
	 * NegotiatingConnectionBuilder instantiates this class reflectively, so it must declare a
	 * constructor taking a single ConnectionParams.
	 */
	private Class<? extends NegotiationHandler>            handlerClass;

	public ConnectionParams()
	{

	}

	/**
	 * Shallow copy: the channel, ClientInfo and both services are shared by reference with the
	 * source, so only reassigning a field on the copy leaves the original untouched.
	 */
	public ConnectionParams(ConnectionParams other)
	{
		this.host = other.host;
		this.port = other.port;
		this.channel = other.channel;
		this.clientInfo = other.clientInfo;
		this.dnsResolver = other.dnsResolver;
		this.redirectLog = other.redirectLog;
		this.handlerClass = other.handlerClass;
	}

	public ConnectionParams setHost(String host)
	{
		this.host = host;
		return this;
	}

	public String getHost()
	{
		return host;
	}

	public ConnectionParams setPort(int port)
	{
		this.port = port;
		return this;
	}

	public int getPort()
	{
		return port;
	}

	public ConnectionParams setChannel(SocketChannel channel)
	{
		this.channel = channel;
		return this;
	}

	public SocketChannel getChannel()
	{
		return channel;
	}

	public ConnectionParams setClientInfo(ClientInfo clientInfo)
	{
		this.clientInfo = clientInfo;
		return this;
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	public ConnectionParams setDnsResolver(FilterService dnsResolver)
	{
		this.dnsResolver = dnsResolver;
		return this;
	}

	public FilterService getDnsResolver()
	{
		return dnsResolver;
	}

	public ConnectionParams setRedirectLog(ClientRegistry redirectLog)
	{
		this.redirectLog = redirectLog;
		return this;
	}

	public ClientRegistry getRedirectLog()
	{
		return redirectLog;
	}

	public Class<? extends NegotiationHandler> getHandlerClass()
	{
		return handlerClass;
	}

	public ConnectionParams setHandlerClass(Class<? extends NegotiationHandler> handlerClass)
	{
		this.handlerClass = handlerClass;
		return this;
	}

	/**
	 * Delegates to the copy constructor, so the clone has the same sharing as that copy.
	 */
	@Override
	public ConnectionParams clone()
	{
		return new ConnectionParams(this);
	}
}
