/*
 * Lists the names of entries directly under a directory, keeping only those a ReportLookup
 * recognizes when one is given. scan clears the previous list, stores the filter, then walks to
 * depth one. The returned list is the collector's own field and is cleared again by the next scan.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FileNameCollector extends FileTreeVisitor implements LogFileScanner {
    private final List<String> collectedNames;

    /**
     * Null means no filtering, so every visited name is kept.
     */
    private ReportLookup nameFilter = null;

    public FileNameCollector() {
        collectedNames = new ArrayList<>();
    }

    @Override
    public void onFileVisited(final Path filePath, final BasicFileAttributes attr) {
        if (nameFilter == null ||
            nameFilter.isKnown(filePath.toFile().getName())) {
            collectedNames.add(filePath.toFile().getName());
        }
    }

    @Override
    public List<String> scan(final Path startAt, final ReportLookup fileNamePattern) {
        collectedNames.clear();

        nameFilter = fileNamePattern;

        try {
            // An IOException is swallowed, so any names gathered before the failure are still
            // returned.
            Files.walkFileTree(startAt, EnumSet.noneOf(FileVisitOption.class), 1, this);
        } catch (IOException e) {}

        return collectedNames;
    }
}
