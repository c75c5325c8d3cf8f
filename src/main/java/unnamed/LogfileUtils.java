package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * File helpers of the logfile configuration pages.
 */
public final class LogfileUtils {

	private LogfileUtils() {
	}

	/**
	 * The names of the files in a directory, sorted; empty when it is no readable directory.
	 */
	public static Vector<String> listFiles(String directory) {
		Vector<String> names = new Vector<>();
		File[] files = directory == null ? null : new File(directory).listFiles(File::isFile);
		if (files != null) {
			Arrays.stream(files).map(File::getName).sorted().forEach(names::add);
		}
		return names;
	}

	/**
	 * The size of a file in bytes, or -1 when it does not exist.
	 */
	public static long getFileSize(String path) {
		File file = new File(path);
		return file.isFile() ? file.length() : -1;
	}

	/**
	 * The name a logfile has in a local logfile directory: the last part of its path, whichever
	 * separator the path uses.
	 */
	public static String toLocalName(String logName) {
		int cut = Math.max(logName.lastIndexOf('/'), logName.lastIndexOf('\\'));
		return logName.substring(cut + 1);
	}
}
