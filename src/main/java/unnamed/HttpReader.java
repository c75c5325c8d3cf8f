package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The reading side of a connection to a proxy: responses, their bodies, and the raw bytes after
 * a header.
 */
public class HttpReader extends ByteReader {
	public HttpReader(InputStream in) {
		super(in);
	}

	public HttpMessage readResponse() throws IOException {
		return HttpResponseReader.readResponse(this, false);
	}

	/** Reads and drops the body of the response, leaving the connection at the next header. */
	public void drain(HttpMessage response) throws IOException {
		HttpResponseReader.readBody(this, null, response);
	}
}
