package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

import wc.cf.server.cfsJobRequestData;
import wc.utils.array.array;
import wc.utils.array.arrayData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * Class for taking jobs out of the store that were/are scheduled for
 * remote execution.  This class extends JobQueueThread.
 */
public class RemoteJobQueueThread extends JobQueueThread {

    /* Remote Job Queue Thread Label. */
    private static final String remoteThreadLabel = "jobQueueRemoteThread";

    /* True while run holds the lock. */
    private boolean lockHeld = false;

    /**
     * Create a thread with 1 remote execution queue.
     *
     * @param queue The JobProvider that is to be polled.
     * @param startDelay Number of millisecs to wait before starting.
     */
    public RemoteJobQueueThread(JobProvider queue, long startDelay) {

        super(queue, startDelay);

        // This fixes the thread to remote jobs. It never runs them itself but hands each one to a
        // secondary.
        queueType = JobQueueLocation.getRemoteType();
    }


    /**
     * Thread's Run Method, basically loop to wait for remote job request,
     * then send it to a secondary.
     */
     @Override
     public void run() {

        String methodName = "run";

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(remoteThreadLabel, methodName, "Queue[remote] Running...");
        }

        /*
         * Initial wait period to wait for all requests to get on the
         * queue.
         */
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(remoteThreadLabel, methodName,  "wait " + startDelay +
                                                                       "(ms) for all requests to get here before starting...");
        }

        // As in the local thread, jobs arriving during this delay are found on the first pass
        // instead of the thread ending.
        SystemUtils.sleepQuietly(startDelay);

        String oldName = Thread.currentThread().getName();
        // This is read once before the loop, because setName below rewrites the name with the job
        // type and this uid.
        String uid = StringUtils.getTokenAt(oldName, "-", 2);

        /*
         * Loop to process requests for as long as there is work to do.
         */
        boolean work = false;
        do {

            work = false;

            try {

                // The lock is held while currentJob is read and changed, so pollJob from another
                // thread cannot take the job mid-pass. Every branch below releases it once before
                // the next pass, and the catch blocks release it through recoverFromError.
                lock.acquireUninterruptibly();
                lockHeld = true;

                /*
                 * Grab the remote job at the head of the queue if no
                 * job is set yet.
                 */
                if (currentJob == null) {
                    // The field is used directly because this thread already holds the lock that
                    // getCurrentJob would take.
                    currentJob = queue.getNextJob(queueType);
                }

                // -1 means there is no reason to keep looping. If it is still -1 after the checks
                // below, work stays false and the thread ends.
                long delay = -1L;

                if (currentJob == null) {

                    /*
                     * No job on the queue, set this semephore open and
                     * wait for a job.
                     */
                    releaseLock();

                    if (queue.isJobAvailable(queueType)) {

                        /*
                         * Jobs are waiting but are not ready yet, so wait
                         * for them.
                         */
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(remoteThreadLabel, methodName,
                                                       "Jobs are in queue for remote, but not " +
                                                       "ready. Just wait until jobs are ready.");
                        }
                        // Jobs exist but none is ready, so the thread polls again in two minutes.
                        delay = 120000L;
                    }
                    else {

                        // With the queue empty, the thread stays alive only while some secondary
                        // still holds an assigned job.
                        Iterator arrayDatas = array.getInstance().arraysGet().iterator();

                        arrayData data = null;
                        while (arrayDatas.hasNext()) {
                            data = (arrayData)arrayDatas.next();

                            // This local shadows the currentJob field, which stays null on this
                            // path.
                            Object currentJob = data.assignedJobGet();
                            if (currentJob != null) {
                                if (logging.getInstance().pminReady()) {
                                    logging.getInstance().pmin(remoteThreadLabel, methodName,
                                                               "Secondary ("+data.uniqueNameGet()+") " +
                                                               "is still running ("+data.assignedJobGet()+"), " +
                                                               "do not die.");
                                }

                                // This is set only from -1, so a 10 s retry chosen for an earlier
                                // secondary is not stretched back to two minutes.
                                if (delay == -1L) {
                                    delay =  120000L;
                                }

                                // An assigned job that the secondary is no longer running takes
                                // two passes. The first marks it runaway and retries in 10 s; the
                                // second verifies it.
                                if (!array.getInstance().isSecondaryRunningJob(data.uniqueNameGet())) {

                                    /*
                                     * This secondary is not running a job, so if it is not marked runaway,
                                     * mark runaway, then try again really quick.  If it is already marked
                                     * runaway, indicate that the job has completed, then reset so we can
                                     * try again.
                                     */
                                    if (data.runawayJobGet() == false) {
                                        data.runawayJobSet(true);
                                        delay = 10000L;
                                    }
                                    else {

                                        /*
                                         * Verify the results of the runaway job.
                                         */
                                        if (data.assignedJobGet().completeVerificationCheck()) {
                                            // Verified jobs are completed through the callback.
                                            // For the rest, the assignment is dropped so the
                                            // secondary can take new work.
                                            jobQueue.getInstance().jobCompletedCallback(data);
                                        }
                                        else {
                                            data.assignedJobSet(null);
                                            data.runawayJobSet(false);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (delay > 0) {
                        // pause returns early on an interrupt, which lets new remote jobs be
                        // noticed sooner.
                        pause(delay);
                        work = true;
                    }
                }
                else {

                    setName("Queue[remote]-"+currentJob.getType()+"-"+uid);

                    // currentJob stays set while no secondary is open, so the same job is tried
                    // again after the wait.
                    arrayData currentName = array.getInstance().findOpenSecondary();

                    /*
                     * Ensure that the secondary that is assigned to take
                     * the job can handle the job.  might need to retry
                     * job if the array changed while we where waiting.
                     */
                    if (currentName == null) {
                        /* We can do nothing, release queue so that nothing is held up. */
                        releaseLock();
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(remoteThreadLabel, methodName,
                                                       "WARNING: All secondaries are currently busy, wait for opening.");
                        }
                        // The lock is already released, so pollJob can take the job during this
                        // wait.
                        pause(120000L);
                    }
                    else if ( ((currentName.assignedJobGet() != null) &&
                              (currentName.runawayJobGet() == false)) ) {

                        /*
                         * The secondary is thought to still be running its
                         * previous job, so mark it runaway.
                         */
                        releaseLock();
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(remoteThreadLabel, methodName,
                                                       "WARNING: Secondary is thought to still be " +
                                                       "running (" + currentName.assignedJobGet().getDescription() + ")");
                        }
                        // A secondary with an assigned job not yet marked runaway is marked now.
                        // When it is picked again, its old job is verified and cleared in the
                        // branch below.
                        currentName.runawayJobSet(true);
                        pause(10000L);
                    }
                    else {

                        if ( ((currentName.assignedJobGet() != null) &&
                              (currentName.runawayJobGet() == true))) {

                            /*
                             * The previous job on this secondary was marked runaway,
                             * so check its results.
                             */
                            if (currentName.assignedJobGet().completeVerificationCheck()) {
                                jobQueue.getInstance().jobCompletedCallback(currentName);
                            }

                            /* Get information ready to send new job to secondary. */
                            currentName.assignedJobSet(null);
                            // Verified jobs are completed through the callback above. The
                            // assignment is cleared either way so the new job can be sent.
                            currentName.runawayJobSet(false);
                        }

                        if (!(currentJob instanceof cfsJobRequestData)) {

                            if (logging.getInstance().pminReady()) {
                                logging.getInstance().pmin(remoteThreadLabel,
                                                           methodName,
                                                           "ERROR: Invalid job type for secondary (" + currentJob + ")");
                            }
                            currentJob = null;
                        }
                        else {

                            if (logging.getInstance().pminReady()) {
                                logging.getInstance().pmin(remoteThreadLabel,
                                                           methodName,
                                                           "OK: Sending import job to secondary(" +
                                                           currentName.uniqueNameGet() + ")");
                            }

                            LogfileImportData logfileImportData = ((cfsJobRequestData)currentJob).requestInfoGet().getDataFilter();

                            /*
                             * Send the request to the secondary.
                             */
                            JobQueueCommands cmds = new JobQueueCommands();
                            // Example: suffix "a" and path "/logs/x" give "a_/logs/x".
                            String importData = logfileImportData.getSuffix() + "_" + logfileImportData.getFullPath();

                            ArrayList jobIds = (ArrayList)cmds.generateImportData(currentName.uniqueNameGet(), importData).get("queueResult");
                            // A null result or a -1 among the ids means the secondary did not
                            // enqueue the job. currentJob stays set, so the job is sent again on a
                            // later pass.
                            if ((jobIds == null) || (jobIds.contains(Integer.valueOf(-1)))) {

                                if (logging.getInstance().perrReady()) {
                                    logging.getInstance().perr(remoteThreadLabel, methodName,
                                                               "ERROR: Could not send import job to (" +
                                                               currentName.uniqueNameGet() + ") because enqueue resulted in " +
                                                               "("+jobIds+")");
                                }
                            }
                            else {

                                if (logging.getInstance().pminReady()) {
                                    logging.getInstance().pmin(remoteThreadLabel,
                                                               methodName,
                                                               "OK: Sent import job to (" + currentName.uniqueNameGet()+")");
                                }

                                loggingEvent.system("Sent import job (" + currentJob.toString() + ") to (" + currentName.uniqueNameGet() + ").");

                                /*
                                 * The enqueue succeeded.  Mark the assignment on this
                                 * secondary, which locks it to this job.
                                 */
                                currentName.assignedJobSet(currentJob);
                                // This is cleared only after the assignment, so the next pass
                                // pulls a new job from the store.
                                currentJob = null;
                            }
                        }

                        releaseLock();
                        if (currentJob != null) {
                            pause(10000L);
                        }
                    }

                    /*
                     * This will put this thread back into the queue to check for another
                     * remote job to process.
                     */
                    work = true;
                }
            }
            catch (InterruptedException e) {

                if (logging.getInstance().pmedReady()) {
                    logging.getInstance().pmed(remoteThreadLabel, methodName, "Remote thread interrupted.....");
                }

                work = true;
                // work stays true, so neither an interrupt nor any Throwable ends this thread. It
                // releases the lock and waits a minute first.
                if (!lockHeld) {
                    lock.acquireUninterruptibly();
                }
                recoverFromError();
            }
            catch (Throwable e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(remoteThreadLabel, methodName, "ERROR:("+e+")");
                }
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(remoteThreadLabel, methodName, e);
                }

                work = true;
                if (!lockHeld) {
                    lock.acquireUninterruptibly();
                }
                recoverFromError();
            }
        } while (work);

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(remoteThreadLabel, methodName, "...Queue Dying");
        }
    }


    /**
     * Releases the lock taken in run.
     */
    private void releaseLock() {
        lockHeld = false;
        lock.release();
    }


    /**
     * Releases the lock held by this thread, then pauses the thread
     * for a period of time.
     */
    public void recoverFromError() {

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(remoteThreadLabel, "handleException",
                                       "Release lock that is owned by me. So release.(" + lock.toString()+")");
        }
        lock.release();

        // The one-minute wait keeps a repeating failure from spinning.
        SystemUtils.sleepQuietly(60000L);
    }

} /* End of RemoteJobQueueThread Class Declaration */
