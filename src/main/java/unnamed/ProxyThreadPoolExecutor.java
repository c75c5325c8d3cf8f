package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool wrapper class used to do cleanup after each task in the pool has completed.
 *
 */
public class ProxyThreadPoolExecutor extends ThreadPoolExecutor {

    private static String name = "ProxyThreadPoolExecutor";
    
    public ProxyThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue,
            RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
    }

    /**
     * Runs on the worker thread after each task, even one that threw. The connection stats context
     * is closed and then cleared so the next task on that reused thread starts without it.
     */
    @Override
    public void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        ConnectionStats.getContext().flushPending();
        ConnectionStats.clearContext();
    }
}
