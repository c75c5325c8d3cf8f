package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Edits text files in place.
 */
public final class FileTextUtils
{
	private FileTextUtils()
	{
	}

	/**
	 * Replaces every occurrence of a text in a file. False when the file can't be read or written
	 * or does not hold the text.
	 */
	public static boolean replaceInFile(String text, String replacement, String filename)
	{
		Path file = Paths.get(filename);
		try {
			String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			if (!content.contains(text)) {
				return false;
			}
			Files.write(file, content.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
