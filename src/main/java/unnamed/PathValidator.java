package unnamed;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Checks a folder path given in the console: it must be an absolute path of this system, and it
 * is stored in its normal form (no "." or ".." parts, no doubled or trailing separators).
 */
public class PathValidator {

	public static boolean isValid(String path) {
		if (path == null || path.trim().isEmpty()) {
			return false;
		}
		try {
			return Paths.get(path).isAbsolute();
		} catch (InvalidPathException e) {
			return false;
		}
	}

	public boolean isNormalized(String path) {
		return normalize(path).equals(path);
	}

	public static String normalize(String path) {
		Path normal = Paths.get(path).normalize();
		return normal.toString();
	}
}
