package unnamed;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's Mercury messaging library: runs one Mercury server at a time, taking
 * TLS connections on its port and answering the messages that come in on each.
 */
public class ServerHost {

	private ServerSocket listener;
	private final List<MercurySession> sessions = new CopyOnWriteArrayList<>();

	/**
	 * @throws MercuryStateException when a server is already running
	 * @throws MercuryException when the port can't be opened
	 */
	public synchronized void launch(MercuryServer server) throws MercuryException, MercuryStateException {
		if (listener != null) {
			throw new MercuryStateException("A Mercury server is already running on port " + listener.getLocalPort());
		}
		try {
			listener = server.getContext().getServerSocketFactory().createServerSocket(server.getPort());
		} catch (IOException e) {
			throw new MercuryException("Unable to open Mercury port " + server.getPort(), e);
		}
		final ServerSocket socket = listener;
		final Thread acceptor = new Thread(() -> accept(socket, server.getFactory()), "MercuryServer-" + server.getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void accept(ServerSocket socket, MessageFactory factory) {
		while (!socket.isClosed()) {
			try {
				final Socket connection = socket.accept();
				try {
					sessions.add(new MercurySession(connection, factory));
				} catch (IOException e) {
					connection.close();
				}
				sessions.removeIf(MercurySession::isClosed);
			} catch (IOException e) {
				// The listener was closed by shutdown, or the connection failed.
			}
		}
	}

	/**
	 * Stops taking connections and closes the open ones.
	 */
	public synchronized void shutdown() {
		if (listener != null) {
			try {
				listener.close();
			} catch (IOException ignored) {
			}
			listener = null;
		}
		sessions.forEach(MercurySession::close);
		sessions.clear();
	}
}
