package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The writing side of a connection: a request's header and content.
 */
public class HttpWriter extends ByteWriter {
	public HttpWriter(OutputStream out) {
		super(out);
	}

	/**
	 * Sends the request, its first line with the full URL when it goes to a proxy, and flushes.
	 */
	public void write(HttpMessage request, boolean forProxy) throws IOException {
		write(forProxy ? request.buildForProxy() : request.build());
		byte[] content = request.getContent();
		if (content != null)
			write(content, content.length);
		flush();
	}
}
