package unnamed;

import java.util.concurrent.TimeUnit;

import wc.utils.logging.logging;

/**
 * A new type of thread that can be used to service one of the job
 * queues.
 *
 * This thread supports pausing itself so that it does not continue to
 * sleep forever.  This allows the thread to service new jobs that
 * have been entered since the time that there was not a job
 * available.
 */
public abstract class JobQueueThread extends Thread {

    /* General Label for this class. */
    private static final String threadLabel = "jobQueueThread";

    /**
     * The reads and writes of currentJob in this class take lock first.
     */
    public AbstractJob currentJob = null;
    public LockTracker lock = null;

    public int queueType = JobQueueLocation.getLocalType();
    public JobProvider queue = null;

    public long startDelay = 0;
    /**
     * 0 means no job is being timed, and isJobOverdue then reports false.
     */
    public long jobStartTime = 0;


    public JobQueueThread(JobProvider queue, long startDelay) {

        lock = new LockTracker();
        this.queue = queue;
        this.startDelay = startDelay;
    }


    /**
     * This method is meant to override the Thread's run()
     * method.  The actual work specific to the job queue is
     * done in here.
     */
    @Override
    public abstract void run();


    /**
     * Reschedule the latest job running on this thread with the new delay.
     */
    public void reschedule(long delay) {

    }


    /**
     * Pause and simply wait here for the specified number of milliseconds.
     *
     * @param milliseconds How long to wait here.
     */
    public final void pause(long milliseconds) {

        String methodName = "pause";

        /*
         * Do not sleep if interrupted.  An interrupt is how threads are
         * told to check the queue for new jobs, so checking to see if
         * this thread is interrupted makes sure it does not get stuck here.
         */
        if (!interrupted()) {

            try {
                // An interrupt during the sleep ends it early. The exception is swallowed, so
                // callers simply continue their loop.
                sleep(milliseconds);
            }
            catch (InterruptedException e) {

                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(threadLabel,
                                               methodName,
                                               "Queue waking up from ("+milliseconds+") sleep to check for updates.");
                }
            }
        }
        else {

            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(threadLabel,
                                           methodName,
                                           "Queue not sleeping for ("+milliseconds+") " +
                                           "because interrupt was called before it got a chance to sleep.");
            }
        }
    }


    /**
     * Grab the job from this queue that is next to be executed.
     *
     * @return Object ready for execution.
     */
    public final AbstractJob getCurrentJob() {

        lock.acquireUninterruptibly();

        AbstractJob tempJob = currentJob;

        lock.release();

        return tempJob;
    }


    /**
     * Set the job from this queue that is to be executed next.
     *
     * @param job Object ready to be executed.
     */
    public final void setCurrentJob(AbstractJob job) {

        lock.acquireUninterruptibly();

        currentJob = job;
        // This is reset on every call, including setCurrentJob(null). After a job is cleared,
        // it is 0, so isJobOverdue reports false.
        jobStartTime = (job != null) ? System.currentTimeMillis() : 0;

        lock.release();
    }


    /**
     * Take the current job if it matches the given queue type.
     *
     * @param queueType The queue type the job has to match.
     */
    public final AbstractJob pollJob(int queueType) {

        AbstractJob job = null;

        try {
            // This waits at most 100 ms so the caller is not held while the queue thread owns the
            // lock. It returns null on timeout.
            if (lock.tryAcquire(100, TimeUnit.MILLISECONDS)) {

                // The parameter decides the match, not this thread's queueType, and a job located
                // at TYPE_ANY matches any value.
                if ((currentJob != null) && (JobQueueLocation.isScheduleMatch(currentJob.getType(), Integer.valueOf(queueType)))) {

                    job = currentJob;
                    currentJob = null;
                    // The job is handed over, so timing stops.
                    jobStartTime = 0;
                }
                lock.release();
            }
        }
        catch (InterruptedException e) {
            job = null;
        }
        return job;
    }


    /**
     * Get the type of queue that this object manages.
     *
     * @return Returns an int queue type.
     * @see JobQueueLocation
     */
    public final int getQueueType() {
        return queueType;
    }


    /**
     * Whether the current job has been running for longer than the
     * given limit.
     */
    public final boolean isJobOverdue(long delayLimit) {

        boolean overdue = false;
        if (jobStartTime != 0) {
            // Example: started at 1000, now 7000, limit 5000; 6000 > 5000, so the job is overdue.
            overdue = ((System.currentTimeMillis() - jobStartTime) > delayLimit);
        }
        return overdue;
    }

} /* End of JobQueueThread class declaration */
