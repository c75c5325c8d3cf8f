/*
 * Wraps a fair Semaphore whose forms without a permit count take or return every permit at once,
 * while callers may pass smaller counts; log messages call these the write and read forms. When
 * tracking is on, each acquire records the thread name with its permit total and a short call
 * trace in a synchronized map, and reports a second acquire by a thread that already holds
 * permits. Release subtracts from that record and reports any permits still left. Each instance
 * gets a lock id built from its creating class and a static counter, used to prefix traces.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * This Semaphore subclass just adds some logging and thread acquisition testing.
 *
 */
public final class TrackingSemaphore extends Semaphore {

    private static final String logCategory                 = "utilLock";

    /**
     * Name of this lock, made of the creating class, "_lock:" and a counter, set by initLockId.
     */
    private String      lockId;
    /**
     * The full permit count, at least 1; the acquire and release forms without a count use it.
     */
    private int         maxPermits;
    /**
     * Maps a thread name to the permits it holds and a trace; synchronized because many threads
     * read and change it.
     */
    private Map<String, TrackerInfo>  trackers;

    /**
     * One tracked holder: a captured trace and the permits that thread currently holds.
     */
    protected class TrackerInfo {
        private String stack;
        private int    permits;

        public TrackerInfo(String s, int p) {
            stack   = s;
            permits = p;
        }

        /**
         * Only the permit count changes; the stored trace stays the one from the thread's first
         * acquire.
         */
        public void updatePermits(String s, int p) {
            permits = p;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("TrackerInfo(");
            sb.append(permits);
            sb.append("){");
            sb.append(stack);
            sb.append("}");
            return (sb.toString());
        }
    }

    /**
     * Off by default, so nothing is recorded until setTracking(true).
     */
    private boolean     tracking           = false;

    /**
     * Shared by all instances to number lock ids in creation order.
     */
    private static int  lockCounter        = 0;

    /**
     * Just call the other constructor with defaults.
     */
    public TrackingSemaphore() {
        this(1);
        // The one-permit constructor already set an id; this call replaces it, so the name comes
        // from the caller of this constructor rather than from this class.
        initLockId();

    }

    public TrackingSemaphore(int permits) {
        // Fair ordering, and a count of zero or less becomes 1, so new TrackingSemaphore(0) holds
        // a single permit.
        super((permits > 0 ? permits : 1), true);
        initLockId();
        maxPermits = (permits > 0 ? permits : 1);
        trackers = Collections.synchronizedMap(new HashMap<String, TrackerInfo>());

    }

    @Override
    public void acquire() throws InterruptedException, IllegalArgumentException {
        // Takes all permits, so it waits until no other holder remains.
        acquire(maxPermits);
    }

    @Override
    public void acquire(int permits) throws InterruptedException, IllegalArgumentException {

        String methodName = "acquire";

        try {
            TrackerInfo oldInfo;
            String      threadName;

            // The check only reports; the thread still goes on to acquire, and if it already holds
            // all permits the count-less form will wait on itself.
            if (tracking) {
                threadName = Thread.currentThread().getName();

                if ((oldInfo = trackers.get(threadName)) != null) {
                    loggingEvent.systemError("ERROR: Same thread (" + threadName + ") is trying to acquire 2 locks.\n"
                                        + new TrackerInfo(captureStackTrace(), permits) + "\nExisting: "+oldInfo);
                }
            }

            // The record is made only after the permits are held, so a waiting thread is not
            // listed.
            super.acquire(permits);

            if (tracking) {
                recordAcquire(Thread.currentThread().getName(), permits);
            }

        } catch (InterruptedException ie) {
            // Both catch blocks log and rethrow the same exception, so callers see plain Semaphore
            // behaviour; the label is "write" when all permits were asked for and "read"
            // otherwise.
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(logCategory, methodName,
                                    "WARNING: Did not acquire lock&lt;" + (permits == maxPermits ? "write" : "read") + "&gt;, INTERRUPTED...");
            }
            throw (ie);

        } catch (IllegalArgumentException iae) {
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(logCategory, methodName,
                                    "ERROR: Did not acquire lock&lt;" + (permits == maxPermits ? "write" : "read") + "&gt;, ILLEGAL ARGUMENT...");
            }
            throw (iae);
        }
    }

    @Override
    public boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException,
                        IllegalArgumentException {
        return (tryAcquire(maxPermits, timeout, unit));
    }

    @Override
    public boolean tryAcquire(int permits, long timeout, TimeUnit unit)
                        throws InterruptedException, IllegalArgumentException {

        String methodName = "acquire";

        boolean result = false;

        try {

            TrackerInfo oldInfo;
            String      threadName;

            if (tracking) {
                threadName = Thread.currentThread().getName();

                if ((oldInfo = trackers.get(threadName)) != null) {
                    loggingEvent.systemError("ERROR: Same thread (" + threadName + ") is trying to acquire 2 locks.\n"
                                        + new TrackerInfo(captureStackTrace(), permits) + "\nExisting: "+oldInfo);
                }
            }

            // Only a successful acquire is recorded; a timeout returns false and leaves the map
            // unchanged.
            if (super.tryAcquire(permits, timeout, unit)) {
                result = true;

                if (tracking) {
                    recordAcquire(Thread.currentThread().getName(), permits);
                }
            }

        } catch (InterruptedException ie) {
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(logCategory, methodName,
                                    "WARNING: Did not acquire lock&lt;"
                                                        + (permits == maxPermits ? "write" : "read") + ":" + timeout + "&gt;, INTERRUPTED...");
            }
            throw (ie);

        } catch (IllegalArgumentException iae) {
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(logCategory, methodName,
                                    "ERROR: Did not acquire lock&lt;" + (permits == maxPermits ? "write" : "read") + "&gt;, ILLEGAL ARGUMENT...");
            }
            throw (iae);
        }

        return (result);
    }

    @Override
    public void acquireUninterruptibly() {
        acquireUninterruptibly(maxPermits);
    }

    @Override
    public void acquireUninterruptibly(int permits) throws IllegalArgumentException {
        TrackerInfo oldInfo;
        String      threadName;

        if (tracking) {
            threadName = Thread.currentThread().getName();

            if ((oldInfo = trackers.get(threadName)) != null) {
                loggingEvent.systemError("ERROR: Same thread (" + threadName + ") is trying to acquire 2 locks.\n"
                                    + new TrackerInfo(captureStackTrace(), permits) + "\nExisting: "+oldInfo);
            }
        }

        super.acquireUninterruptibly(permits);

        if (tracking) {
            recordAcquire(Thread.currentThread().getName(), permits);
        }
    }

    @Override
    public void release() {
        // Returns all permits, matching the count-less acquire.
        release(maxPermits);
    }

    @Override
    public void release(int permits) {

        // Permits go back before the bookkeeping, so another thread may acquire before this record
        // is updated.
        super.release(permits);

        if (tracking) {

            TrackerInfo oldInfo;
            String      threadName = Thread.currentThread().getName();

            // Ensure this was the last one of this type.
            oldInfo = trackers.remove(threadName);
            // The releasing thread has no entry if trackers were cleared or tracking was switched
            // on while it held the lock.
            if (oldInfo == null) {
                return;
            }
            // A thread that took 3 permits and releases 1 keeps 2, is reported and stays in the
            // map; releasing the rest removes it.
            oldInfo.permits -= permits;

            if (oldInfo.permits > 0) {
                loggingEvent.systemError("ERROR: Did not clear all permits for thread (" + threadName+ ").\n" + oldInfo);

                trackers.put(threadName, oldInfo);

            }
        }
    }

    /**
     * Adds to an existing entry, so repeated acquires by one thread accumulate, for example 1 then
     * 2 gives 3; the return value is always 0.
     */
    private int recordAcquire(String threadName, int permits) throws IllegalArgumentException {
        int         result  = 0;
        TrackerInfo oldInfo;

        if ((oldInfo = trackers.get(threadName)) != null) {
            permits += oldInfo.permits;
            oldInfo.updatePermits(captureStackTrace(), permits);
        } else {
            trackers.put(threadName, new TrackerInfo(captureStackTrace(), permits));
        }

        return (result);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        // Available permits and fairness, the tracker map, then the queue length and the names of
        // waiting threads.
        result.append("Permits/Fair:\"").append(super.availablePermits()).append("/").append(super.isFair()).append("\", ");
        result.append("Tracker:\"").append(trackers).append("\".");
        result.append("Number of Queued Threads:\"").append(super.getQueueLength()).append("\".");
        result.append("\n\t[");
        for (Thread t : super.getQueuedThreads()) {
            result.append(t.getName()).append(", ");
        }
        result.append("].");

        return (result.toString());
    }

    /**
     * Captures the calling frames, up to a depth of 10.
     */
    public String captureStackTrace() {
        return (captureStackTrace(10));
    }

    /**
     * Builds a trace of the calling frames, prefixed with the lock id.
     */
    public String captureStackTrace(int depth) {

        StringBuffer          res   = new StringBuffer();
        // A new Exception supplies the current call stack without being thrown.
        StackTraceElement[]   stack = new Exception().getStackTrace();
        int                   start;

        res.append("<font color=\"#996600\">").append(lockId).append("</font>").append("::");

        // Note: Index 0 is this method (captureStackTrace) and 1 is the parent (captureStackTrace()).
        for (int i = Math.min(depth, stack.length - 1); i > 1; i--) {
            // Frames are written outermost first, from index depth down to 2, each as
            // "[SimpleClass:method:line]:"; with depth 10 at most 9 frames appear.
            start = stack[i].getClassName().lastIndexOf(".");
            if (start == stack[i].getClassName().length()) {
                start = -1;
            }
            res.append("[").append(stack[i].getClassName().substring(start + 1)).append(":").append(stack[i].getMethodName()).append(":").append(stack[i].getLineNumber()).append("]:");
        }
        // Drops the trailing colon so the text ends in "]".
        res.deleteCharAt(res.length() - 1);

        return (res.toString());
    }

    private void initLockId() {
        String   stack  = captureStackTrace();
        // The last token is the initLockId frame and the one before it the constructor, so the
        // third from last is the constructor's caller; "[Importer:run:42" gives "Importer" and an
        // id such as "Importer_lock:3".
        String[] tokens = stack.split("]:");
        String   token  = tokens[tokens.length - 3];
        String   temp;
        int      index;

        index = token.indexOf(":");
        // Starts at 1 to drop the leading "[", and stops at the first colon when there is one.
        temp = token.substring(1, (index != -1 ? index : token.length()));

        lockId = temp + "_lock:" + (lockCounter++);
    }

    /**
     * This method clears the trackers data without resetting the indicator,
     * such that this can be called at various points in the processing for
     * acquire & release of locks. This is to be used as a safety if the application
     * needs to throw away some locks.
     */
    public final void clearTrackers() {
        // Leaves tracking on; a thread that releases afterwards finds no entry and skips the
        // check.
        trackers.clear();
    }

    /**
     * Sets the indicator to check locks acquires & releases.
     */
    public final void setTracking(boolean track) {
        tracking = track;
        // Turning tracking off also drops every record, so turning it back on starts from an empty
        // map.
        if (tracking == false) {
            trackers.clear();
        }
    }
}
