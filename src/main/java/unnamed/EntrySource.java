package unnamed;

import java.util.List;

/**
 * A source of archive file entries.
 */
public interface EntrySource {
    /**
     * @return the list of entries in this source
     */
    List<ListEntry<?>> getEntries();

    /**
     * Resets this source to the beginning.
     */
    void reset();

    /**
     * Opens a data source from the given path.
     * @param path the path to the archive to load
     */
    void load(String path);

    /**
     * Close this data source.
     */
    void close();
}
