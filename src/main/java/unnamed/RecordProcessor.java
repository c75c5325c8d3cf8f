/*
 * Processes log entries one at a time; the open and close hooks default to doing nothing.
 */
package unnamed;

public interface RecordProcessor<T extends LogEntry> {
    boolean process(T entry);

    default void open() {}

    default void close() {}
}
