package unnamed;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Removes the log files of a logger from the log folder.
 */
public final class LogfileCleanup
{
	private LogfileCleanup()
	{
	}

	/**
	 * Deletes the regular files directly in the folder whose names start with the prefix. A file
	 * that can't be deleted is reported and the others are still deleted.
	 * @return the number of files deleted
	 */
	public static int deleteWithPrefix(Path folder, String prefix)
	{
		int deleted = 0;
		if (prefix == null || prefix.isEmpty() || !Files.isDirectory(folder)) {
			return 0;
		}
		try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, prefix + "*")) {
			for (Path file : files) {
				try {
					if (Files.isRegularFile(file) && Files.deleteIfExists(file)) {
						deleted++;
					}
				} catch (IOException e) {
					ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.ERROR, "Unable to delete " + file + ": " + e);
				}
			}
		} catch (IOException e) {
			ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.ERROR, "Unable to list " + folder + ": " + e);
		}
		return deleted;
	}
}
