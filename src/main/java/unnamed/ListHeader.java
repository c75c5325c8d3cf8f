package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The header.bin of one list in the list archive. A record whose flag byte is '|' marks the list
 * as the current (master) one; the flag byte is at offset 10, or at offset 0 after the
 * nine-character marker line of the newer format. Headers order by their list directory.
 */
public class ListHeader implements Comparable<ListHeader> {
	private final boolean current;
	private String directory = "";

	private ListHeader(boolean current) {
		this.current = current;
	}

	/** Reads and closes the stream. */
	public static ListHeader read(InputStream in) throws IOException {
		boolean newFormat = false;
		boolean master = false;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.length() == 9) {
					newFormat = true;
					continue;
				}
				int flag = newFormat ? 0 : 10;
				if (line.length() > flag && line.charAt(flag) == '|') {
					master = true;
				}
			}
		}
		return new ListHeader(master);
	}

	public boolean isCurrent() {
		return current;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	@Override
	public int compareTo(ListHeader other) {
		return directory.compareTo(other.directory);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ListHeader && directory.equals(((ListHeader) o).directory);
	}

	@Override
	public int hashCode() {
		return directory.hashCode();
	}
}
