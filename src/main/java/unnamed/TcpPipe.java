/*
 * Writes each message as UTF-8 bytes to a TCP socket, opening the connection on the first message.
 * Any setPercent call flushes and closes the socket. Connect and send errors go to logAndReport
 * rather than being thrown, so a failed connect drops that message and the next message tries to
 * connect again.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class TcpPipe extends AbstractProgressListener {
	private static final String LOG_NAME = "MetricTcpPipe";
	
	private final String host;
	private final int port;
	/**
	 * Stays empty until a connect in accept succeeds.
	 */
	private Optional<Socket> connection = Optional.empty();
	
	public TcpPipe(String host, int port) {
		this.host = host;
		this.port = port;
	}
	private void connect() throws IOException {
		// new Socket connects immediately and throws IOException on failure, which leaves
		// connection unchanged.
		connection = Optional.of(new Socket(host, port));
	}
	@Override
	public void setPercent(long percent) {
		// The percent value is unused: any call closes the socket.
		connection.ifPresent(socket->{
			try {
				socket.getOutputStream().flush();
				socket.close();
			} catch (IOException e) {
				if (AppLogger.getLogger().isErrorEnabled()) {AppLogger.getLogger().error(LOG_NAME, "close", String.format("ERROR: Closing TCP Pipe to %s on %d. %s", host, port, e));}
			}
		});
		
	}
	@Override
	public void accept(String message) {
		String fName = "accept";
		if (!connection.isPresent()) {
			try {
				connect();
			} catch (IOException e) {
				logAndReport(LOG_NAME, fName, String.format("ERROR: Opening connection to %s on port %d. %s", host, port, e));
			}
		}
		connection.ifPresent(socket -> {
			try {
				// Each message is written as it is, with no separator added here.
				socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				// The logged error includes the full text of the message that failed.
				logAndReport(LOG_NAME, fName, String.format("ERROR: Sending data \"%s\". %s", message, e));
			}
		});
	}
	@Override
	public String toString() {
		return "MetricTcpPipe{" +
				"server=" + host +
				", port=" + port +
				'}';
	}
}
