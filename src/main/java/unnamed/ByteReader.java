package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import wc.utils.logging.logging;

/**
 * Buffered byte input of a socket connection, with a debug switch that logs each read.
 */
public class ByteReader extends BufferedInputStream {

	private static final String TAG = "ByteReader";
	private boolean debug = false;

	public ByteReader(InputStream in) {
		super(in);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	@Override
	public int read(byte[] b) throws IOException {
		int n = super.read(b);
		if (debug && logging.getInstance().pdebugReady()) {
			logging.getInstance().pdebug(TAG, "read", "Read (" + n + ") bytes");
		}
		return n;
	}

	/**
	 * True when bytes can be read without blocking.
	 */
	public boolean isReady() {
		try {
			return available() > 0;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Closes the input; errors are ignored, as the connection is going away.
	 */
	public void shutdown() {
		try {
			close();
		} catch (IOException e) {
			// already closed with its socket
		}
	}
}
