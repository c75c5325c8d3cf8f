package unnamed;

import java.util.List;

/**
 * A wrapper interface for interacting with a stream of string entries.
 */
public interface EntryFeed {
    /**
     * Returns the list of all the entries in this stream
     * @return the list entries
     */
    List<ListEntry<?>> getEntries();

    /**
     * Load the path in this interface
     *
     * @param path the path to open
     */
    void load(String path);

    /**
     * Reset this interface to the first entry
     */
    void reset();

    /**
     * Closes this stream
     */
    void close();
}
