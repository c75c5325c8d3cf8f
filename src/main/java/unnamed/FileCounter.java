/*
 * Counts files seen during a FileTreeVisitor walk; the total is never reset, so a reused counter
 * keeps adding.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class FileCounter extends FileTreeVisitor {

    private int count = 0;

    @Override
    public void onFileVisited(final Path filePath, final BasicFileAttributes attr) {
        ++count;
    }

    public int getCount() {
        return count;
    }

}
