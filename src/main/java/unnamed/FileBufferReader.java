package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a whole file into memory as text in the platform's default charset.
 */
public class FileBufferReader {

	/** The file's content; empty when it cannot be read. */
	public StringBuffer getBuffer(String path) {
		try {
			return new StringBuffer(new String(Files.readAllBytes(Paths.get(path)), Charset.defaultCharset()));
		} catch (IOException e) {
			return new StringBuffer();
		}
	}
}
