/*
 * Base for Files.walkFileTree visitors that hands each visited file to onFileVisited and keeps the
 * walk going on errors. A failure to read a file or to finish a directory is logged with its stack
 * trace when error logging is on, and never stops the walk. These overrides are final, so
 * subclasses can only supply onFileVisited.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import wc.utils.logging.logging;

public abstract class FileTreeVisitor extends SimpleFileVisitor<Path> {
	private static final String TAG = "AbstractfileWalker";
	
	public FileTreeVisitor() {}
	
	@Override
	public final FileVisitResult visitFile(Path filePath, BasicFileAttributes attr) {
		onFileVisited(filePath, attr);
		// CONTINUE is returned whatever the subclass did, though an exception thrown by
		// onFileVisited still propagates out of the walk.
		return FileVisitResult.CONTINUE;
	}
	
	public abstract void onFileVisited(Path filePath, BasicFileAttributes attr);
	
	@Override
	public final FileVisitResult visitFileFailed(Path file, IOException e) {
		if(logging.getInstance().perrReady()) {
			logging.getInstance().perrStackTrace(TAG, "WalkingFileTree", e);
		}
		return FileVisitResult.CONTINUE;
	}
	
	@Override
	public final FileVisitResult postVisitDirectory(Path dir, IOException e) {
		// e is null when the directory was walked without error, so only real failures are logged.
		if((e != null) && logging.getInstance().perrReady()) {
			logging.getInstance().perrStackTrace(TAG, "WalkingFileTree", e);
		}
		// application must continue if this fails.
		return FileVisitResult.CONTINUE;
	}
}
