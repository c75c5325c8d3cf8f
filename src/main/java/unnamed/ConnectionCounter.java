/*
 * Singleton that gathers proxy usage statistics and hands the named counters out as database
 * records through the DbQuerySource methods. Three atomic counters track connection attempts,
 * established connections and all counted events, and need no locking. Named counters live in a
 * plain HashMap that addCount, reset and getRecords touch only between
 * lock.acquireUninterruptibly() and lock.release(). getTimestamp reports when reset last cleared
 * that map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import wc.utils.database.dbRecord;

/**
 * Class for tracking the usage statistics for the proxy.
 */
public class ConnectionCounter implements DbQuerySource
{
// ------------------------------ FIELDS ------------------------------

    private static final String componentName = "proxyStatter";

    // # of initiated socket connection attempts
    private AtomicLong attempts = new AtomicLong();

    // # of established connections
    private AtomicLong connections = new AtomicLong();

    // # of counted connection events
    private AtomicLong totalCount = new AtomicLong();

    // named counters
    private HashMap<String, Long> counters;

    // last time of reset
    private long resetTime;

    /**
     * Guards the counters map and resetTime, since HashMap has no thread safety of its own.
     */
    private TrackingSemaphore lock = new TrackingSemaphore();

    /**
     * Built eagerly when the class loads, so getInstance needs no synchronization.
     */
    private static final ConnectionCounter instance = new ConnectionCounter();

// --------------------------- CONSTRUCTORS ---------------------------

    private ConnectionCounter()
    {
        this.counters = new HashMap<String, Long>();
        this.resetTime = System.currentTimeMillis();
    }

// -------------------------- STATIC METHODS --------------------------

    public static final ConnectionCounter getInstance()
    {
        return instance;
    }

// --------------------- GETTER / SETTER METHODS ---------------------

    public final void incrementAttempts()
    {
        this.attempts.incrementAndGet();
    }

    public final long getAttempts()
    {
        return this.attempts.get();
    }

    public final void recordConnection()
    {
        this.connections.incrementAndGet();
        // Each established connection also counts toward the total, so getTotal covers connections
        // plus events added through incrementTotal.
        this.totalCount.incrementAndGet();
    }

    public final long getConnections()
    {
        return this.connections.get();
    }

    public final void incrementTotal()
    {
        this.totalCount.incrementAndGet();
    }

    public final long getTotal()
    {
        return this.totalCount.get();
    }

// -------------------------- OTHER METHODS --------------------------

    public final void reset()
    {
        // Only the named counters and resetTime start over; attempts, connections and totalCount
        // keep their values.
        lock.acquireUninterruptibly();
        this.counters.clear();
        this.resetTime = System.currentTimeMillis();
        lock.release();
    }

    @Override
    public final long getTimestamp()
    {
        return resetTime;
    }

    @Override
    public final String getSql()
    {
        return componentName;
    }

    @Override
    public final ArrayList<dbRecord> getRecords()
    {
        ArrayList<dbRecord> list = new ArrayList<dbRecord>();

        // translate the counters into records
        lock.acquireUninterruptibly();
        // Each map entry becomes one record with the name under "X" and the summed count under
        // "Y"; an empty map gives an empty list.
        for( Map.Entry<String, Long> entry : counters.entrySet() )
        {
            dbRecord r = new dbRecord();

            r.setValue( "X", entry.getKey() );
            r.setValue( "Y", entry.getValue() );

            list.add( r );
        }
        lock.release();
        return list;
    }

    public final void addCount( String name, Long count )
    {
        lock.acquireUninterruptibly();
        Long c = counters.get( name );
        // Counts accumulate per name: addCount("a", 3) then addCount("a", 4) stores 7, and the
        // first add for a name stores its count unchanged.
        long total = count;
        if( c != null )
        {
            total += c;
        }
        counters.put( name, total );
        lock.release();
    }
}
