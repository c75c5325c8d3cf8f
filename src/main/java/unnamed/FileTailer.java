package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Follows a growing file, as "tail -f" does: from the end of the file at start, every new block of
 * bytes goes to the listener. A file that shrinks (rotated or truncated) is read again from its
 * start.
 */
public class FileTailer {

	/**
	 * Receives the tailed data, and the errors met on the tailing thread.
	 */
	public interface Listener {
		void handleNewData(byte[] newData);

		void handleException(Exception e);
	}

	private static final long POLL_MILLIS = 500L;

	private final Path file;
	private final Listener listener;
	private volatile boolean running;
	private Thread thread;

	public FileTailer(Path file, Listener listener) {
		this.file = file;
		this.listener = listener;
	}

	public synchronized void start() {
		if (thread != null) {
			return;
		}
		running = true;
		thread = new Thread(this::follow, "FileTailer:" + file.getFileName());
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	private void follow() {
		long position = -1;
		final ByteBuffer buffer = ByteBuffer.allocate(8192);
		while (running) {
			try {
				if (Files.exists(file)) {
					try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
						final long size = channel.size();
						if (position < 0) {
							position = size;
						} else if (size < position) {
							position = 0;
						}
						channel.position(position);
						int read;
						while (running && (read = channel.read(buffer)) > 0) {
							position += read;
							final byte[] data = new byte[read];
							buffer.flip();
							buffer.get(data);
							buffer.clear();
							listener.handleNewData(data);
						}
					}
				}
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (IOException | RuntimeException e) {
				listener.handleException(e);
				try {
					Thread.sleep(POLL_MILLIS);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}
}
