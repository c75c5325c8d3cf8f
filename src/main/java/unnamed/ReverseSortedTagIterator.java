package unnamed;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.TreeSet;

/**
 * Iterates the war entries with folders in reverse order, keeping track of the last seen value.
 * Reports itself stopped once a value has been read.
 */
public class ReverseSortedTagIterator extends WarEntryIterator {
    private Optional<String> lastValue = Optional.empty();

    public ReverseSortedTagIterator(String warPath, String tagSubPath) {
        super(warPath, tagSubPath);
    }

    @Override
    public Collection<String> listFolders() throws IOException {
        // Reverse sort the folders, ignoring case
        TreeSet<String> folders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER.reversed());
        folders.addAll(super.listFolders());
        return folders;
    }


    @Override
    public boolean isStopped() {
        // Stops after the first next(), so only the first folder's entry in descending order is
        // read.
        return lastValue.isPresent();
    }

    @Override
    public DataEntry next() {
        DataEntry entry = super.next();
        lastValue = Optional.of(entry.getValue());
        return entry;
    }
}
