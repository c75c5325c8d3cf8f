/*
 * Holds up to 50 parsed redirect records as a log listener and hands them out for listing.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public class LogRecordBuffer implements LogRecordListener {

    private static final int capacity = 50;
    private final RingBuffer<RedirectRecord> records;

    public LogRecordBuffer() {
        records = new RingBuffer<>(capacity);
    }

    @Override
    public void onLogRecord(final RedirectRecord record) {
        records.add(record);
    }

    public List<RedirectRecord> getRecords() {
        // A live read-only view rather than a copy, so callers see later additions.
        return Collections.unmodifiableList(records);
    }
}
