package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Path operations that report their failure as an IOException.
 */
public final class PathUtil {

	private PathUtil() {
	}

	/** Deletes the file, or the directory with everything under it. */
	public static void delete(Path path) throws IOException {
		try (Stream<Path> walk = Files.walk(path)) {
			for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}
}
