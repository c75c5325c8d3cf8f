package unnamed;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * This class is used as an adapter filter stream used
 * to convert '%' (37) and carriage return (13) bytes, alone
 * or paired with each other, to the EOL byte '\n' (10).
 */
public class PercentEolInputStream extends FilterInputStream {

	public PercentEolInputStream(InputStream in) {
		// Either order of '%' and '\r' folds to one '\n'; "%%" gives two.
		super(new EolConvertingInputStream(in,37,13));
	}
	
}
