package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Collects the bytes of an incoming message until it is complete.
 */
public class ByteAccumulator extends ByteArrayOutputStream
{
	public void append( byte[] bytes, int offset, int length )
	{
		write( bytes, offset, length );
	}
}
