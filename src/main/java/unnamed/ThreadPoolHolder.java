package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import wc.utils.logging.logging;

/**
 * This class holds the proxy's thread pool executor and adjusts its size.
 *
 */
public class ThreadPoolHolder
{
// ------------------------------ FIELDS ------------------------------

    private static final String componentName = "proxyThreadPool";

    private static final int DEFAULT_POOL_SIZE = 400;

    // the backing executor, created on first sizing
    private ThreadPoolExecutor executor;

// -------------------------- OTHER METHODS --------------------------

    /**
     * This method will adjust the size of the thread pool or create it depending on
     * whether it had been created previously or not.
     *
     * @param poolSize - the maximum size of the pool; the core size is half of it
     */
    public final ThreadPoolExecutor setPoolSize( int poolSize )
    {
        final String method = "setPoolSize";

        // Sizes from 1 to 2999 are kept; anything else becomes 400, which gives a core of 200.
        if( poolSize <= 0 || poolSize >= 3000 )
        {
            // if it isn't set or out of range then use default
            poolSize = DEFAULT_POOL_SIZE;
        }

        if( this.executor == null )
        {
            // The core is half the maximum, rounded down: 5 gives 2 and 1 gives 0. The queue has
            // no bound. Threads above the core size end after 120 s idle.
            this.executor = new ProxyThreadPoolExecutor( (int) ((.5d) * poolSize),
                    poolSize,
                    120L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new PoolExpandingRejectionHandler() );
            if( logging.getInstance().pproxyReady() )
            {
                logging.getInstance().pproxy( componentName, method, "Threadpool created w/ max size(" + (this.executor.getMaximumPoolSize()) + ")!" );
            }
        }
        else
        {
            // Changes the live pool in place, so tasks already queued keep running.
            if( poolSize > this.executor.getMaximumPoolSize() )
            {
                this.executor.setMaximumPoolSize( poolSize );
                this.executor.setCorePoolSize( (int) ((.5d) * poolSize) );
            }
            else
            {
                this.executor.setCorePoolSize( (int) ((.5d) * poolSize) );
                this.executor.setMaximumPoolSize( poolSize );
            }
            if( logging.getInstance().pproxyReady() )
            {
                logging.getInstance().pproxy( componentName, method, "Threadpool adjusted to new max size(" + (this.executor.getMaximumPoolSize()) + ")!" );
            }
        }

        return executor;
    }

// --------------------- GETTER / SETTER METHODS ---------------------

    public final ThreadPoolExecutor getExecutor()
    {
        // Null until setPoolSize has been called once.
        return this.executor;
    }
}
