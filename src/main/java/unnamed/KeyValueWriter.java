package unnamed;

/**
 * KeyValueWriter provides access to writing key/value pairs. The source of the
 * keys and values and the places those will be written are kept abstracted.
 */
public interface KeyValueWriter
{

    /**
     * Write a key/value pair to the appropriate location.
     */
    public void put(String key, String Value);

}
