package unnamed;

import java.io.IOException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the maker's Mercury messaging library: opens Mercury sessions to other servers
 * over TLS. Messages that the peer sends on the session are answered with the given factory's
 * assemblers.
 */
public class MercuryConnector {

	private final SSLContext context;
	private final MessageFactory factory;

	public MercuryConnector(SSLContext context, MessageFactory factory) {
		this.context = context;
		this.factory = factory;
	}

	/**
	 * @throws IOException when the server can't be reached
	 * @throws MercuryException when the TLS handshake fails
	 */
	public MercurySession connect(String host, int port) throws IOException, MercuryException {
		final SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
		try {
			socket.startHandshake();
		} catch (IOException e) {
			socket.close();
			throw new MercuryException("TLS handshake with " + host + ":" + port + " failed", e);
		}
		return new MercurySession(socket, factory);
	}
}
