/*
 * Handles tasks that a ThreadPoolExecutor rejects by raising its maximum and core pool sizes by
 * 100 each, logging the old and new sizes with the task to the audit log, and resubmitting the
 * task unless the executor has been shut down.
 */
package unnamed;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class PoolExpandingRejectionHandler implements RejectedExecutionHandler {

    private static final String rejectionHandlerKey = "proxyRejectionHandler";

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        // Task rejected by the executor

        // Increase the pool size by 100
        int corePoolSize = executor.getCorePoolSize();
        int maximumPoolSize = executor.getMaximumPoolSize();

        // Raising the maximum before the core keeps the core size from exceeding the maximum
        // between the two calls.
        executor.setMaximumPoolSize(maximumPoolSize + 100);
        executor.setCorePoolSize(corePoolSize + 100);

        AuditLog.getInstance()
                .log("System", AuditLog.LogLevel2.INFO,
                     String.format(
                             "Core size with from %d to %d, max pool went from %d to %d. Runnable(%s).",
                             corePoolSize, executor.getCorePoolSize(),
                             maximumPoolSize, executor.getMaximumPoolSize(), runnable.toString())
                );

        if (!executor.isShutdown()) {
            executor.execute(runnable);
        }
    }
}
