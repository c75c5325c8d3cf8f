package unnamed;

/**
 * An entry in a web rules list.
 */
public interface ListEntry<T> {
    /**
     * @return the value represented by this entry
     */
    T getValue();

    /**
     * Reads a string tag.
     * @param name the name of the tag to get
     * @return the string tag of the given name
     */
    String getString(String name);

    /**
     * Reads an int tag.
     * @param name the name of the tag to get
     * @return the int tag of the given name
     */
    int getInt(String name);

    /**
     * Reads a double tag.
     * @param name the name of the tag to get
     * @return the double tag of the given name
     */
    double getDouble(String name);

    /**
     * Reads a boolean tag.
     * @param name the name of the tag to get
     * @return the boolean tag of the given name
     */
    boolean getBoolean(String name);

    /**
     * @param name the name of the flag to check
     * @return true if the given flag is set
     */
    boolean hasFlag(String name);
}
