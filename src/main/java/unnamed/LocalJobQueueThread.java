package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import wc.utils.array.array;
import wc.utils.jobqueue.jobQueueCfg;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * Class for taking jobs out of the store that were/are scheduled for
 * local execution.  This class extends JobQueueThread.
 */
public class LocalJobQueueThread extends JobQueueThread {

    /* Local Job Queue Thread Label. */
    private static final String localThreadLabel = "jobQueueLocalThread";

    /* The timer that monitors the job running on this thread. */
    private LocalJobQueueTimer timer;


    /**
     * Create a thread with 1 local execution queue.
     *
     * @param queue The JobProvider that is to be polled.
     * @param startDelay Number of millisecs to wait before starting.
     */
    public LocalJobQueueThread(JobProvider queue, long startDelay) {

        // The store is shared with the timer built below, and both poll it by queue type.
        super(queue, startDelay);

        // This fixes the thread to local jobs. getNextJob, isJobAvailable and the timer's cancel
        // task all use this value.
        queueType = JobQueueLocation.getLocalType();
        // One timer serves this thread for every job. Its cancel() override never shuts down the
        // underlying Timer, so monitor can schedule again after each job.
        timer = new LocalJobQueueTimer(Thread.currentThread().getName()+"-Timer", queue, queueType);
    }

    /**
     * Cancels the current timer and adds in a new one with the specified delay.
     */
    @Override
    public void reschedule(long delay){        
        // Only the cancel task of the job now running is replaced. When no job is monitored, the
        // timer ignores the call.
        timer.reschedule(delay);
    }


    /**
     * Thread's Run Method, basically loop to wait for local job request,
     * then perform it.
     */
     @Override
     public void run() {

        String methodName = "run";

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(localThreadLabel, methodName, "Queue[local] Running...");
        }

        /*
         * Initial wait period to wait for all requests to get on the
         * queue.
         */
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(localThreadLabel, methodName,  "wait " + startDelay +
                                                                      "(ms) for all requests to get here before starting...");
        }
        // Jobs added during this delay are found on the first pass. Without it the thread could
        // see an empty queue and end at once.
        SystemUtils.sleepQuietly(startDelay);

        String oldName = Thread.currentThread().getName();
        // This is read once before the loop, because setName below replaces the thread name with
        // one built from the job type and this uid.
        String uid = StringUtils.getTokenAt(oldName, "-", 2);

        /*
         * Loop to process requests for as long as there is work to do.
         */
        boolean work = false;
        do {

            // The loop goes on only when a pass sets work. A pass with no current job and no
            // queued local job leaves it false, and the thread ends.
            work = false;

            try {

                /*
                 * Grab the local job at the head of the queue if no
                 * job is set yet.
                 */
                if (getCurrentJob() == null) {
                    // A job still set from an earlier pass is kept rather than pulling another.
                    setCurrentJob(queue.getNextJob(queueType));
                }

                AbstractJob job = getCurrentJob();
                if (job == null) {

                    // Jobs exist but getNextJob returned none, so they are held back. The thread
                    // waits and polls again instead of ending.
                    if (queue.isJobAvailable(queueType)) {

                        /*
                         * Jobs are waiting but are not ready yet, so wait
                         * for them.
                         */
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(localThreadLabel, methodName,
                                                       "Jobs are in queue for local, but not " +
                                                       "ready. Just wait until jobs are ready.");
                        }
                        // An interrupt cuts this two-minute wait short; see pause.
                        pause(120000L);
                        work = true;
                    }
                }
                else {

                    /*
                     * Start the 'cancel and email timer' because job is about to
                     * be started.
                     */
                    timer.monitor(job, jobQueueCfg.getInstance().getDelay());

                    setName("Queue[local]-"+job.getType()+"-"+uid);
                    if (job.isExported()) {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(localThreadLabel, methodName, "Manual Job");
                        }
                    }
                    else {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(localThreadLabel, methodName, "Scheduled Job");
                        }
                    }
                    // The job is marked started before performJob, so it reads as started even if
                    // it fails at once.
                    job.setStarted(true);

                    try {
                        job.performJob();
                    }
                    catch (Throwable e) {
                        // Throwable is caught so that a failing job never ends the thread. The job
                        // is still frozen, reported and, on the primary, releases its dependents.
                        loggingEvent.systemError("ERROR: " +
                                                 "("+job.toString() + ") " +
                                                 "caused exception " +
                                                 "\""+e+"\"");

                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(localThreadLabel, methodName,
                                                       "ERROR: (" + job.toString() + ") threw exception " + e);
                        }
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perrStackTrace(localThreadLabel, methodName, e);
                        }

                        /*
                         * Put the exception name in the job so
                         * that it will show up in the jobqueue.
                         */
                        job.putProperty("EXCEPTION", e.toString());
                    }
                    finally {
                        // The job is frozen whether performJob returned or threw.
                        job.setFrozen(true);
                    }

                    // A secondary reports completion to the primary with the job's properties,
                    // including any EXCEPTION entry. Only the primary releases dependents.
                    if (array.getInstance().isSecondary()) {
                        /*
                         * This is a secondary running a job.  Tell the primary
                         * that this job has completed.
                         */
                        JobQueueCommands cmds = new JobQueueCommands();

                        String uniqueName = array.getInstance().primaryGet().uniqueNameGet();
                        cmds.notifyJobCompleted(uniqueName, job.getProperties());
                    }
                    else {
                        /*
                         * Release the jobs that were waiting on this one.
                         */
                        Collection dependents = job.takeDependents();
                        // takeDependents hands over the jobs waiting on this one, and each drops
                        // this job from its dependencies.
                        Iterator iterator = dependents.iterator();

                        AbstractJob dependent = null;
                        while (iterator.hasNext()) {
                            dependent = (AbstractJob)iterator.next();

                            dependent.removeDependency(job);
                        }

                    }

                    /*
                     * The job is complete, so no need to keep the timer any longer.
                     */
                    timer.cancel();

                    // The timer.cancel above stops the pending cancel task and purges it without
                    // shutting down the Timer. Clearing the job also resets jobStartTime, so the
                    // next pass pulls a new job.
                    setCurrentJob(null);
                    work = true;
                }
            }
            catch (InterruptedException e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(localThreadLabel, methodName, "ERROR: Interrupted local queue. BAD!");
                }

                // An interrupt at any step drops the current job and its monitor, and this thread
                // does not retry that job.
                timer.cancel();
                setCurrentJob(null);
                // work stays true, so the thread keeps serving after the 30 s pause below.
                work = true;

                /*
                 * Give the system time to cool off before trying again.
                 */
                SystemUtils.sleepQuietly(30000L);
            }
        } while (work);

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(localThreadLabel, methodName, "...Queue Dying");
        }
    }


    /**
     * This timer cancels, or sends a notice about, a job that has been
     * running for too long.  So if the timer is set for an hour, then one
     * hour from the time the job is set to this timer, this task runs.
     */
    public class LocalJobQueueTimer extends Timer {

        /* The task run by the timer. */
        protected class CancelTask extends TimerTask {

            private static final String taskLabel = "jobQueueLocalThreadCancelTask";

            /* The task to cancel if timer gets that far. */
            public AbstractJob job;
            /**
             * queue and queueType let run() check whether other local jobs are waiting. job and
             * queue are nulled after run or cancel.
             */
            public JobProvider queue;
            public int queueType;

            public CancelTask(AbstractJob job, JobProvider queue, int queueType) {
                this.job = job;
                this.queue = queue;
                this.queueType = queueType;
            }

            /**
             * Cancel the job, and send an email to the appropriate
             * user.
             */
            @Override
            public void run() {

                String methodName = "run";

                // perform stays true if the check below is interrupted, so the notice is still
                // sent.
                boolean perform = true;
                try {
                    // An overrun is acted on only when other local jobs are waiting. With nothing
                    // queued, the job is left to finish.
                    if (!queue.isJobAvailable(queueType)) {
                        /*
                         * The queue is empty, so skip any notifications.
                         */
                        loggingEvent.system("Skip any possible notifications because queue is empty " +
                                            "for ("+job.getDescription()+").");

                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(taskLabel, methodName,
                                                       "Queue empty, do not attempt to notify for ("+job.getDescription()+")");
                        }

                        perform = false;
                    }

                } catch (InterruptedException e) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(taskLabel, methodName,
                                                   "WARNING: Unable to check queue for jobs. (" + e + ")");
                    }
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(taskLabel, methodName, e);
                    }
                }

                // isApplicableJob decides from whether the job was exported (manual) or scheduled.
                if (perform && jobQueueCfg.getInstance().isApplicableJob(job.isExported())) {

                    /*
                     * Job will need to be stopped because it could not be completed
                     * within the timer limit.
                     */
                    if (jobQueueCfg.getInstance().isCancelAndEmailNotificationOn()) {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(taskLabel, methodName,
                                                       "Cancel and email notification for job ("+job.getDescription()+")");
                        }

                        /* Cancel out the job. */
                        job.cancelJob();

                        /* Inform the user via email. */
                        JobQueueMessenger.getInstance().notify("Canceled", job);
                    }
                    else if (jobQueueCfg.getInstance().isEmailNotificationOn()) {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(taskLabel, methodName,
                                                       "Email about exceeding time limit ("+job.getDescription()+")");
                        }

                        /*
                         * Give the user info about what they can do to prevent
                         * this from occuring again.
                         */
                        JobQueueMessenger.getInstance().notify("Notify", job);
                    }
                    else {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(taskLabel, methodName,
                                                       "Notifications turned off!. Do nothing for ("+job.getDescription()+")");
                        }
                    }
                }

                /* These are to disconnect objects so that they can be released. */
                job = null;
                // These are nulled after running, so the spent task holds neither the job nor the
                // store.
                queue = null;
            }

            /**
             * Override this method so that instance variables for this
             * class can be released from memory.
             */
            @Override
            public boolean cancel() {
                 // The fields are cleared only when TimerTask.cancel stops the task before it runs;
                 // a task already running clears them itself. reschedule copies task.job before
                 // calling the timer's cancel.
                 boolean result = super.cancel();
                 if (result) {
                     job = null;
                     queue = null;
                 }
                 return result;
            }
        } /* End of CancelTask Inner Class Declaration */

        /* The task being scheduled. */
        private CancelTask task = null;
        private JobProvider queue;
        private int queueType;


        /**
         * Create a new timer with the specified name for
         * identification.
         */
        public LocalJobQueueTimer(String name, JobProvider queue, int queueType) {

            /* Use daemon thread to make sure threads do not hold up exit. */
            super(name, true);

            this.queue = queue;
            this.queueType = queueType;
        }


        /**
         * Sets up this timer to monitor the job specified via
         * the CancelTask object constructor, which will be
         * run in the given delay in milliseconds.
         */
        public void monitor(AbstractJob job, long delay) {

            String methodName = "schedule";

            // A fresh CancelTask is made each time, because a TimerTask that was scheduled or
            // canceled cannot be scheduled again. The old task reference is replaced without being
            // canceled, so each monitor call should follow a cancel().
            task = new CancelTask(job, queue, queueType);
            // Timer.schedule rejects a negative delay with IllegalArgumentException. Example: a
            // delay of 3600000 fires the task one hour after the job starts.
            super.schedule(task, delay);

            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug("jobQueueLocalThreadTimer",
                                             CancelTask.taskLabel,
                                             "Monitoring ("+task.job.getDescription()+") " +
                                             "until ("+TimeUtils.format(System.currentTimeMillis()+delay)+")");
            }

        } /* End of monitor() method */


        /**
         * Cancels the old task and reschedules that same task with
         * the new configured delay.
         */
        public void reschedule(long delay) {

            String methodName = "reschedule";

            // Nothing is scheduled when no job is monitored, so a reschedule between jobs does
            // nothing.
            if (task != null) {

                /* Cancel out the old one in case one currently exist. */
                AbstractJob tempJob = task.job;
                // tempJob is copied first because cancel() clears task.job and then task itself.
                cancel();
                if (tempJob == null) {
                    return;
                }

                /* Schedule a new one with the new delay. */
                task = new CancelTask(tempJob, queue, queueType);
                // The new delay counts from now, not from when the job started. Example: a job
                // that has run 40 minutes and is rescheduled to 3600000 is checked 100 minutes
                // after it started.
                super.schedule(task, delay);

                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug("jobQueueLocalThreadTimer",
                                                 CancelTask.taskLabel,
                                                 "Re-Monitoring ("+task.job.getDescription()+") " +
                                                 "until ("+TimeUtils.format(System.currentTimeMillis()+delay)+")");
                }
            }
        }


        /**
         * Cancels the current timer.  This should be called immediately
         * after the job is finished.
         */
        @Override
        public void cancel() {

            String methodName = "cancel";

            // Cancel out the task of this timer.
            if (task != null && task.job != null) {

                String currentJobMonitored = task.job.getDescription();

                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug("jobQueueLocalThreadTimer",
                                                 methodName,
                                                 "Cancelling  monitor("+currentJobMonitored+")...");
                }

                // TimerTask.cancel returns false when the task already ran or was already
                // canceled. The result is only logged.
                boolean success = (task != null ? task.cancel() : true);

                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug("jobQueueLocalThreadTimer",
                                                 methodName,
                                                 "Cancelling  monitor("+
                                                 currentJobMonitored+")..."+
                                                 (success));
                }
            }
            else {
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug("jobQueueLocalThreadTimer",
                                                 methodName,
                                                 "WARNING: No job being monitored.");
                }
            }
            // task is cleared even when no job was monitored. The purge below drops canceled tasks
            // from the Timer's queue, and this method never calls Timer.cancel(), so the timer
            // thread stays up for the next job.
            task = null;

            /* Clean out any canceled jobs in the Timer. */
            int jobsPurged = super.purge();
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug("jobQueueLocalThreadTimer",
                                             methodName,
                                             "Purged (" + jobsPurged + ") jobs from timer.");
            }

        } /* End of cancel() method */

    } /* End of LocalJobQueueTimer Inner Class Declaration */

} /* End of LocalJobQueueThread Class Declaration */
