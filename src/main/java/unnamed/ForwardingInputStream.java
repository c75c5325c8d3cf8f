/*
 * Wraps an input stream and adds no behaviour of its own.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ForwardingInputStream extends FilterInputStream {

	public ForwardingInputStream(InputStream in) {
		super(in);
	}

}
