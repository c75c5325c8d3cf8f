/*
 * Callback that receives parsed records, with an optional completion hook.
 */
package unnamed;

public interface RecordListener {

    void onRecord(ParseContext pc, String record);

    default void onComplete() {

    }
}
