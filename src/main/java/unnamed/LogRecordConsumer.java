package unnamed;

import wc.reporter.parser.LogRecord;

/**
 * Consumer which operates on log records
 */
public interface LogRecordConsumer {
    void onRecord(LogRecord record);
    
    /**
     * The default ignores position events. Implementations override it to track non-record events.
     */
    default void onPosition(ParseException2 pos) {}
}
