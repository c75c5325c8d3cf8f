package unnamed;

/**
 * An iterable object to support iterating tags in order.
 */
public interface TagIterable extends Iterable<DataEntry> {

    /**
     * Checked before loading; the entries are only loaded when this returns true.
     *
     * @return the state checked before loading
     */
    boolean isEmpty();
}
