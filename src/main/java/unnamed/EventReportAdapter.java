/*
 * Timestamp-offset store that silently discards every add and throws UnsupportedOperationException
 * for range queries, so no offset is ever kept.
 */
package unnamed;

import java.util.List;

public class EventReportAdapter implements TimestampOffsetStore {

    @Override
    public void add(TimestampOffset offset) {
        //do nothing
    }

    @Override
    public List<TimestampOffset> findBetween(long fromTimestamp, long toTimestamp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
