package unnamed;

import java.io.InputStream;
import java.util.HashSet;

/**
 * Reads a set of blocked serial numbers.
 */
public final class BlockedSerialsReader extends XmlObjectReader {

    /** Developer friendly reader name */
    private static final String READER_NAME = "blockedSerialsReader";

    /** Blocked serial numbers */
    private HashSet<String> serials = new HashSet<>();

    /**
    * <p>Constructor</p>
    * @param inputStream   input stream with the encoded set of serials
    */
    public BlockedSerialsReader(final InputStream inputStream) {
        super(inputStream);
    }

    /**
    * <p>Constructor</p>
    * @param jsonPayload   encoded set of serials
    */
    public BlockedSerialsReader(final String jsonPayload) {
        super(jsonPayload);
    }

    /**
    * Keeps the read object as the serial set if it is a {@link HashSet}
    * @param o  the object that was read
    */
    @Override
    public void onObjectComplete(final Object o) {
        // Any other object is ignored, and the previous set, initially empty, is kept. Element
        // types are not checked by the cast.
        if(o instanceof HashSet) {
             serials = (HashSet) o;
        }
    }

    public HashSet<String> getSerials() {
        // Returns the live set, not a copy.
        return this.serials;
    }
}
