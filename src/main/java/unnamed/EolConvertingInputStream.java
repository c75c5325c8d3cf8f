package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Either EOL byte, alone or followed by the other one, becomes a single '\n'. With the defaults,
 * "\r\n" and "\n\r" each give one '\n', while "\n\n" gives two.
 */
public class EolConvertingInputStream extends FilterInputStream {
	private int firstEolByte = 10;
	private int secondEolByte = 13;
	public EolConvertingInputStream(InputStream in) {
		// The one-byte pushback returns a looked-ahead byte that is not part of a pair; read()
		// casts in to this type.
		super(new PushbackInputStream(in,1));
	}
	
	public EolConvertingInputStream(InputStream in, int firsteol, int secondeol) {
		this(in);
		this.firstEolByte = firsteol;
		this.secondEolByte = secondeol;
	}
	
	@Override
	public int read() throws IOException {
		// read the next available byte
		int curbyte = super.read();
		
		if (curbyte == -1) return curbyte;
		
		// if the current byte is the first EOL byte, a following second EOL byte
		// is swallowed; any other next byte is pushed back (end of stream is not).
		if (curbyte == firstEolByte) {
			int nextbyte = super.read();
			if (nextbyte != secondEolByte && nextbyte != -1) {
				((PushbackInputStream)in).unread(nextbyte);
			}
			curbyte = '\n';
		} else if (curbyte == secondEolByte) { // second EOL byte, push back the next byte unless it is the first EOL byte
			int nextbyte = super.read();
			if (nextbyte != firstEolByte && nextbyte != -1) {
				((PushbackInputStream)in).unread(nextbyte);
			}
			curbyte = '\n';
		}
		
		
		return curbyte;
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}
	
	@Override
	public int read(byte[] b,int start,int len) throws IOException {
		int i = 0;
		// Every byte passes through read(), so pairs fold; the loop waits for the first byte, then
		// stops at len output bytes, at end of stream, or when available() is 0.
		for (i = start; (i == start || available() > 0) && i < start + len;i++) {
			int c = read();
			if (c == -1) break;
			b[i] = (byte)c;
		}
		int readbytes = i - start;
		if (readbytes > 0)
			return readbytes;
		else if (available() == 0)
			return -1;
		else
			return 0;
	}
}
