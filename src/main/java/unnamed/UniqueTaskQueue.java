/*
 * Runs tasks after a fixed delay on a scheduled thread pool, allowing at most one pending task per
 * key. A key is recorded when its task is scheduled and removed when that task finishes, so the
 * key can be scheduled again afterwards.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import wc.utils.logging.logging;

public class UniqueTaskQueue {

    private static final String LOG_TAG = "ScheduledUniqueTaskQueue";

    private final Set<Object> pendingTasks = new HashSet<>();
    private final ScheduledThreadPoolExecutor executor;
    private int delay;
    private TimeUnit timeUnit;

    public UniqueTaskQueue(int nThreads, int delay, TimeUnit tu) {
        executor = new ScheduledThreadPoolExecutor(nThreads);
        this.delay = delay;
        timeUnit = tu;
    }

    public void shutdown() {
        executor.shutdown();
    }
    public void shutdownNow() {
        executor.shutdownNow();
    }

    public boolean scheduleUnique(final Object key, final Runnable task) {

        // Check, schedule and add share one lock, so two callers with the same key cannot both
        // schedule.
        synchronized(pendingTasks) {
            if(pendingTasks.contains(key)) {
                return false;
            }

            try {
                executor.schedule(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            synchronized(pendingTasks) {
                                pendingTasks.remove(key);
                            }
                        }
                    }
                }, delay, timeUnit);
                // Added only after schedule succeeds, so a rejected task leaves no stale key; the
                // task cannot remove the key first, since its finally block waits for this lock.
                pendingTasks.add(key);
                return true;

            } catch(RejectedExecutionException e) {
                if(logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_TAG, "addTaskIfNotExists", "Exception scheduling task " + task + ": " + e.getMessage());
                }
                return false;
            }
        }
    }
}
