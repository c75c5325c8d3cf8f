package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

/**
 * Identifies a logfile by the CRC32 of its first block, so a log that only grows keeps its checksum
 * while one rewritten from the start gets a new one.
 */
public final class ChecksumUtil {
	private static final int BLOCK = 8192;

	private ChecksumUtil() {
	}

	/**
	 * @return the checksum, or -1 when the file cannot be read
	 */
	public static long compute(String path) {
		try (InputStream in = Files.newInputStream(Paths.get(path))) {
			byte[] block = in.readNBytes(BLOCK);
			CRC32 crc = new CRC32();
			crc.update(block);
			return crc.getValue();
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}
}
