/*
 * Keeps log records grouped by their key, each key with its own RingBuffer of capacity 50. One
 * read-write lock guards the map, so many readers can run at once while adds are exclusive.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RecordStore
{
    private static final int RECORDS_PER_KEY = 50;

    private final HashMap<String, RingBuffer<LogRecord2>> recordsByKey;
    private final ReentrantReadWriteLock lock;

    public RecordStore()
    {
        this.recordsByKey = new HashMap<>();
        this.lock = new ReentrantReadWriteLock();
    }

    public void add(LogRecord2 record)
    {
        var wLock = this.lock.writeLock();
        wLock.lock();

        try
        {
            // The check and the put both happen under the write lock, so two concurrent adds for a
            // new key cannot create two buffers.
            if (!this.recordsByKey.containsKey(record.getKey()))
            {
                this.recordsByKey.put(record.getKey(), new RingBuffer<>(RecordStore.RECORDS_PER_KEY));
            }

            this.recordsByKey.get(record.getKey()).add(record);
        }
        finally
        {
            wLock.unlock();
        }
    }

    public List<LogRecord2> getAllByKey(final String key)
    {
        var rLock = this.lock.readLock();
        rLock.lock();

        try
        {
            // Copies into a fresh list so callers can use the result after the read lock is
            // released. An unknown key yields an empty list, never null.
            var records = new ArrayList<LogRecord2>();
            if (this.recordsByKey.containsKey(key))
            {
                records.addAll(this.recordsByKey.get(key));
            }
            return records;
        }
        finally
        {
            rLock.unlock();
        }
    }
}
