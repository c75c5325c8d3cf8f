package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;

/**
 * An iterable to iterate the tags of a Tag file.
 */
public class TagFileIterable implements Iterable<DataEntry> {

    private final Path path;

    /**
     * Creates a new iterable to iterate a Tag file.
     * @param path the path to the file to iterate.
     */
    public TagFileIterable(Path path) {
        this.path = path;
    }

    @Override
    public Iterator<DataEntry> iterator() {
        // If the path doesn't exist or is a directory, return an empty iterator
        if (!Files.exists(path) || Files.isDirectory(path)) {
            return Collections.emptyIterator();
        }
        // Each call returns a new iterator over the file's "tags.json" entries.
        return new ReverseSortedTagIterator(path.toString(), "tags.json");
    }
}
