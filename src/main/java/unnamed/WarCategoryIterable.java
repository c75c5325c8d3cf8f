/*
 * Yields the lines of every /Lists/<folder>/categories.csv inside the war archive at a path, or
 * nothing when that path is missing or is a directory. Each call to iterator starts a fresh pass.
 */
package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;

public class WarCategoryIterable implements Iterable<DataEntry> {
    private final Path path;

    public WarCategoryIterable(Path path) {
        this.path = path;
    }

    @Override
    public Iterator<DataEntry> iterator() {
        if (!Files.exists(path) || Files.isDirectory(path))
            return Collections.emptyIterator();
        return new WarEntryIterator(path.toString(), "categories.csv");
    }
}
