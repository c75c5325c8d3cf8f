package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import wc.utils.logging.logging;

/**
 * Reads the end of a gzip compressed logfile: the whole file is inflated and its last
 * TAIL_SIZE bytes are kept.
 */
public class GzipFileReader extends ArchiveReader {
	private static final String LOG_NAME = "utilGzipHelper";
	private static final int TAIL_SIZE = 5 * 4096;
	private InputStream stream;
	private long bytesRead = 0;

	@Override
	public StringBuffer getBuffer(String filename) {
		try {
			stream = new GZIPInputStream(new FileInputStream(filename));
			byte[] tail = new byte[TAIL_SIZE];
			byte[] chunk = new byte[4096];
			int kept = 0;
			bytesRead = 0;
			for (int n; (n = stream.read(chunk)) > 0;) {
				bytesRead += n;
				if (kept + n > TAIL_SIZE) {
					int drop = kept + n - TAIL_SIZE;
					System.arraycopy(tail, drop, tail, 0, kept - drop);
					kept -= drop;
				}
				System.arraycopy(chunk, 0, tail, kept, n);
				kept += n;
			}
			stream.close();
			return new StringBuffer(new String(tail, 0, kept, StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_NAME, "getBuffer", "ERROR(" + e + ")");
			}
			return null;
		}
	}

	/**
	 * Read from the gzip trailer, which holds the size modulo 4 GiB.
	 */
	@Override
	public long getUncompressedSize(String filename) {
		try (RandomAccessFile file = new RandomAccessFile(filename, "r")) {
			if (file.length() < 4) {
				return 0;
			}
			file.seek(file.length() - 4);
			byte[] size = new byte[4];
			file.readFully(size);
			return (size[0] & 0xffL) | (size[1] & 0xffL) << 8 | (size[2] & 0xffL) << 16 | (size[3] & 0xffL) << 24;
		} catch (IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(LOG_NAME, "getUncompressedSize", e);
			}
			return 0;
		}
	}

	@Override
	public void close() {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_NAME, "close", "ERROR(" + e + ")");
			}
		}
	}

	@Override
	public long getBufferSize() {
		return bytesRead;
	}

	/**
	 * True when the file starts with the gzip magic bytes.
	 */
	public static boolean isFileGzip(String filename) {
		try (InputStream in = new FileInputStream(filename)) {
			return in.read() == 0x1f && in.read() == 0x8b;
		} catch (IOException e) {
			return false;
		}
	}
}
