package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads an HTTP response from a connection: its header into an HttpMessage, then its body (by
 * its chunks, its Content-Length, or up to the end of the connection), so that a kept-alive
 * connection is left at the start of the next response.
 */
public final class HttpResponseReader {
	private HttpResponseReader() {
	}

	/**
	 * Reads the status line and the header lines up to the blank line. A connection that ends
	 * before the status line gives an empty message.
	 */
	public static HttpMessage readResponse(ByteReader reader, boolean skipBlankLines) throws IOException {
		HttpMessage response = new HttpMessage();
		String line = readLine(reader);
		while (skipBlankLines && line != null && line.isEmpty())
			line = readLine(reader);
		if (line == null)
			return response;
		response.setFirstHeaderLine(line);
		while ((line = readLine(reader)) != null && !line.isEmpty())
			response.addHeaderLine(line);
		return response;
	}

	/** Reads the body of the response into out, or drops it when out is null. */
	public static void readBody(ByteReader reader, OutputStream out, HttpMessage response) throws IOException {
		if (out == null)
			out = OutputStream.nullOutputStream();
		if (response.ignoreBody())
			return;
		String encoding = response.getHeaderRecord("Transfer-Encoding");
		if (encoding != null && encoding.toLowerCase().contains("chunked")) {
			String size;
			while ((size = readLine(reader)) != null) {
				int semi = size.indexOf(';');
				int length = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
				if (length == 0) {
					String trailer;
					while ((trailer = readLine(reader)) != null && !trailer.isEmpty())
						;
					return;
				}
				if (copy(reader, out, length) < length)
					return;
				readLine(reader);
			}
			return;
		}
		String contentLength = response.getHeaderRecord("Content-Length");
		copy(reader, out, contentLength != null ? Long.parseLong(contentLength.trim()) : Long.MAX_VALUE);
	}

	private static long copy(ByteReader reader, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[8192];
		long done = 0;
		while (done < length) {
			int read = reader.read(buffer, 0, (int) Math.min(buffer.length, length - done));
			if (read < 0)
				break;
			out.write(buffer, 0, read);
			done += read;
		}
		return done;
	}

	/** The next line without its line end, or null at the end of the connection. */
	private static String readLine(ByteReader reader) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = reader.read()) >= 0 && b != '\n') {
			if (b != '\r')
				line.write(b);
		}
		if (b < 0 && line.size() == 0)
			return null;
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
