package unnamed;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the maker's Mercury messaging library: the settings of a Mercury server (TLS
 * context, port, and the factory whose assemblers answer incoming messages), run by a ServerHost.
 */
public class MercuryServer {

	private final SSLContext context;
	private final int port;
	private final MessageFactory factory;

	public MercuryServer(SSLContext context, int port, MessageFactory factory) {
		this.context = context;
		this.port = port;
		this.factory = factory;
	}

	SSLContext getContext() {
		return context;
	}

	int getPort() {
		return port;
	}

	MessageFactory getFactory() {
		return factory;
	}
}
