package unnamed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Writes the connection events and messages of the proxy sessions, one line each, to the file
 * tether.log in the log folder. Until a folder is set, nothing is written.
 */
public class ConnTetherManager implements NotificationSink
{
	private static final String FILE_NAME = "tether.log";

	private BufferedWriter out;

	/** Switches to the log folder: the open file is closed and the new one appended to. */
	public synchronized void setLogDirectory(String directory)
	{
		close();
		if (directory == null || directory.isEmpty()) {
			return;
		}
		try {
			Path dir = Files.createDirectories(Paths.get(directory));
			out = Files.newBufferedWriter(dir.resolve(FILE_NAME), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			out = null;
			ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.ERROR, "Unable to open " + FILE_NAME + " in " + directory + ": " + e);
		}
	}

	@Override
	public void sendEvent(ConnectionEvent event)
	{
		sendMessage(String.valueOf(event));
	}

	@Override
	public synchronized void sendMessage(String event)
	{
		if (out == null) {
			return;
		}
		try {
			out.write(event);
			out.newLine();
		} catch (IOException e) {
			ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.ERROR, "Unable to write " + FILE_NAME + ": " + e);
		}
	}

	/** Writes one proxy traffic record as a line. */
	public void add(ProxyTetherRecord r)
	{
		sendMessage(r.getTimestamp() + " " + r.getUserName() + " " + r.getDomainName() + " " + r.getClientIp() + ":" + r.getClientPort()
				+ " " + r.getProxyIp() + ":" + r.getProxyPort() + "/" + r.getProxyClientPort() + " " + r.getServerIp() + ":" + r.getServerPort()
				+ " " + r.getClientBytesRead() + " " + r.getClientBytesWritten() + " " + r.getServerBytesRead() + " " + r.getServerBytesWritten());
	}

	@Override
	public synchronized void flush()
	{
		if (out == null) {
			return;
		}
		try {
			out.flush();
		} catch (IOException e) {
			ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.ERROR, "Unable to write " + FILE_NAME + ": " + e);
		}
	}

	private void close()
	{
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.ERROR, "Unable to close " + FILE_NAME + ": " + e);
			}
			out = null;
		}
	}
}
