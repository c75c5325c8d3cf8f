package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

import wc.utils.logging.logging;

/**
 * This class provides a default throttle for limiting the ratio of bytes used / time.
 */
public class BandwidthThrottle2
{
// ------------------------------ FIELDS ------------------------------

    private static final String componentName = "proxyThrottle";

    // default max byte threshold
    private int limit = Integer.MAX_VALUE;

    // default max chunk size
    private int maxChunk = 512;

    // capability uid
    private int capUid;

    // current available byte pool for the time interval
    private AtomicInteger available;

    // most recent time that usage was recorded in ms
    private long lastReset = System.currentTimeMillis();

// --------------------------- CONSTRUCTORS ---------------------------

    public BandwidthThrottle2( int capUid, int limit, int maxChunk )
    {
        this.capUid = capUid;
        // A negative limit keeps Integer.MAX_VALUE, while 0 is accepted and grants nothing.
        // maxChunk of 0 or less keeps 512.
        if( limit >= 0 )
        {
            this.limit = limit;
        }
        if( maxChunk > 0 )
        {
            this.maxChunk = maxChunk;
        }

        // The pool starts full, so the first window allows the whole limit.
        this.available = new AtomicInteger( this.limit );
    }

// ------------------------ CANONICAL METHODS ------------------------

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder( "proxyThrottle{" );
        sb.append( "capUid=" ).append( capUid );
        sb.append( ", limit=" ).append( limit );
        sb.append( ", maxChunk=" ).append( maxChunk );
        sb.append( '}' );
        return sb.toString();
    }

// -------------------------- OTHER METHODS --------------------------

    /**
     * Returns the # of bytes that can be transferred within the given time frame.
     * @param requested number of bytes
     * @return the number of bytes to allow, 0 if none allowed
     */
    public int acquireBytes( int requested )
    {
        // bandwidth control algorithm implementation
        long now = System.currentTimeMillis();

        // if it's been at least 1s since last pass, reset count and time
        if( now - 1000L > lastReset )
        {
            // Refills only when more than 1000 ms have passed. With lastReset at 5000, now = 6000
            // does not refill and 6001 does.
            this.available.set( limit );
            this.lastReset = System.currentTimeMillis();
            if( logging.getInstance().pproxyReady() )
            {
                logging.getInstance().pproxy( componentName, "getAvailableBytes", toString() + "::Resetting" );
            }
        }

        // at this point, there should be the number of bytes available to work with, assuming they request enough bytes.
        int bytesAvailable;
        int remaining;
        int current;
        do
        {
            current = this.available.get();
            bytesAvailable = Math.min( requested, current );

            // clamp the count to the maximum chunk size
            bytesAvailable = Math.min( bytesAvailable, maxChunk );

            // deduct the granted amount from the reservoir
            remaining = current - bytesAvailable;
        }
        while( !available.compareAndSet( current, remaining ) );
        if( logging.getInstance().pproxyReady() )
        {
            logging.getInstance().pproxy( componentName, "getAvailableBytes", this.toString() + "::Returning (" + bytesAvailable + "), available (" + remaining + ")" );
        }

        // Grant = min(requested, available, maxChunk). With limit 40960 and burst 2048, asking for
        // 5000 from a full pool returns 2048 and leaves 38912. Once the pool is spent the grant is
        // 0 until the next refill.
        return bytesAvailable;
    }

// --------------------- GETTER / SETTER METHODS ---------------------

    public int getLimit()
    {
        return limit;
    }

    public int getMaxChunk()
    {
        return maxChunk;
    }
}
