package unnamed;

import java.io.File;

import wc.utils.utilProductPaths;

/**
 * Checks and resolves the folders typed in the console.
 */
public class DirectoryUtils {

	/**
	 * True when the folder exists; a relative one is looked up under the product folder.
	 */
	public static boolean isDirectory(String directory) {
		return directory != null && new File(resolveDirectory(directory)).isDirectory();
	}

	/**
	 * An absolute folder unchanged; a relative one under the product folder.
	 */
	public static String resolveDirectory(String directory) {
		if (directory == null || new File(directory).isAbsolute()) {
			return directory;
		}
		return utilProductPaths.createProductPath(directory);
	}
}
