/*
 * Yields the lines of each /Lists/<folder>/header.bin inside the war archive at a path, or nothing
 * when that path is missing or is a directory.
 */
package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;

public class WarHeaderIterable implements Iterable<DataEntry> {
    private final Path path;

    public WarHeaderIterable(Path path) {
        this.path = path;
    }

    @Override
    public Iterator<DataEntry> iterator() {
        if (!Files.exists(path) || Files.isDirectory(path))
            return Collections.emptyIterator();
        return new WarEntryIterator(path.toString(), "header.bin");
    }
}
