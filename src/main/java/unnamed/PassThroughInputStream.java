/*
 * Wraps an input stream and passes every call straight through.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.InputStream;

public class PassThroughInputStream extends FilterInputStream {

	public PassThroughInputStream(InputStream in) {
		super(in);
	}

}
