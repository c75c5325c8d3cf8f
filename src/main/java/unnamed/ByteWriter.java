package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Buffered byte output of a socket connection.
 */
public class ByteWriter extends BufferedOutputStream {

	public ByteWriter(OutputStream out) {
		super(out);
	}

	/**
	 * Writes the text as UTF-8 bytes.
	 */
	public void write(String text) throws IOException {
		write(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the first length bytes of data.
	 */
	public void write(byte[] data, int length) throws IOException {
		write(data, 0, length);
	}
}
