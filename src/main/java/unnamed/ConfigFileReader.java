package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Reads a one-value setting file, such as memInit.cfg holding "512".
 */
public final class ConfigFileReader
{
	private ConfigFileReader()
	{
	}

	/**
	 * The content of the file: its first line trimmed, or the whole text when allLines is set.
	 * A file that can't be read gives text starting with "ERROR".
	 */
	public static String read(String filename, boolean allLines)
	{
		try {
			if (allLines) {
				return new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
			}
			List<String> lines = Files.readAllLines(Paths.get(filename), StandardCharsets.UTF_8);
			return lines.isEmpty() ? "" : lines.get(0).trim();
		} catch (IOException e) {
			return "ERROR: unable to read " + filename + ": " + e.getMessage();
		}
	}
}
