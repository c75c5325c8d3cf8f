/*
 * Hands out selector threads, each meant to hold fewer than keyLimit keys. getOpenSelector picks
 * the first pooled selector under that limit. Otherwise it creates and starts a new one while
 * holding workerLock, and if the lock is busy or creation fails it returns a single shared backup
 * selector. A daemon Timer runs SelectorCleaner every cleanupIntervalMillis. Each run cleans the
 * backup and every pooled selector with keyLimit while holding the same one-permit lock that
 * guards pool growth and getStateFutures.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import wc.utils.logging.logging;

public class SelectorPool {

    private static String LOG_TAG = "SelectorThreadPool";
    /**
     * Scanned and appended under its own monitor in getOpenSelector, while SelectorCleaner and
     * getStateFutures iterate it holding workerLock instead.
     */
    public final ArrayList<SelectorThread> selectors = new ArrayList<>();
    /**
     * A selector counts as open while getKeyCount() is below this. The constructor stores the
     * absolute value; setLimit stores the value as given.
     */
    public int keyLimit;
    public long cleanupIntervalMillis;
    /**
     * Created and started on first need in getOpenSelector and reused after. It is never added to
     * selectors but is still cleaned and snapshotted.
     */
    public SelectorThread backupSelector = null;
    private Timer timer = null;
    private TimerTask cleanupTask = null;
    /**
     * One permit, shared by adding a pooled selector, SelectorCleaner and getStateFutures, so only
     * one of them works at a time.
     */
    public final TrackingSemaphore workerLock = new TrackingSemaphore(1);

    /**
     * A negative limit is flipped, e.g. -200 becomes 200. The daemon Timer does not keep the JVM
     * alive, and cleanupIntervalSet schedules the first cleaning one interval from now.
     */
    public SelectorPool(int selectorKeyLimit, int selectorCleanupFrequencyMinutes) {//Creates a selector pool with a max key capacity per selector

        //Store key limit 
        keyLimit = Math.abs(selectorKeyLimit);

        //Setup timer thread
        this.timer = new Timer(true);

        //Setup selector cleanup interval job
        cleanupIntervalSet(selectorCleanupFrequencyMinutes);
    }

    /**
     * First fit in list order: with keyLimit 100 and key counts 100 and 40, the second selector is
     * returned. A new selector is only made when none is under the limit and the permit comes
     * within 10 ms.
     */
    public SelectorThread getOpenSelector() throws IOException {
        String methodName = "getOpenSelector";

        //Try to find a new selector
        SelectorThread res = null;
        synchronized (selectors) {
            for (SelectorThread act : selectors) {
                if (act.getKeyCount() < keyLimit) {
                    res = act;
                    break;
                }
            }
        }

        //No selector with free space found, hold lock and create a new one
        if (res == null) {

            //Cannot aquire lock -> use backup
            boolean interrupted = false;
            try {
                // interrupted holds whether the permit was acquired, and the finally block
                // releases it only in that case.
                interrupted = workerLock.tryAcquire(10, TimeUnit.MILLISECONDS);
                if (interrupted) {

                    //Create new one
                    res = new SelectorThread();
                    // Started before being added, so the scan above only finds running selectors.
                    res.start();

                    //Store in selectors array
                    synchronized (selectors) {
                        selectors.add(res);
                    }
                } else {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_TAG, methodName, "Worker lock not acquired.");
                    }
                }
            } catch (IOException | InterruptedException | IllegalArgumentException ex) {
                // A failure here leaves res null, so the finally block hands out the backup
                // selector.
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_TAG, methodName, "ERROR: While starting new worker thread." + ex);
                }
            } finally {
                if (interrupted) {
                    workerLock.release();
                }

                //Check if failed to create queue
                if (res == null) {
                    // Reached when the permit timed out or creating the new selector failed, after
                    // the permit has been released.
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_TAG, methodName, "ERROR: Unable to find worker thread, using backup.");
                    }

                    //Setup backup worker
                    if (backupSelector == null) {
                        backupSelector = new SelectorThread();
                        backupSelector.start();
                    }

                    //Return creaed queue
                    res = backupSelector;
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(LOG_TAG, methodName, "Backup Selector has (" + res.getKeyCount() + ") keys!");
                    }
                }
            }
        }

        return res;
    }

    /**
     * Each run waits up to 60 seconds for the permit. On timeout it logs a warning and skips this
     * round, leaving cleaning to the next scheduled run. The backup is cleaned before the pooled
     * selectors, each with the current keyLimit.
     */
    private class SelectorCleaner extends TimerTask {

        private static final String CLEANER_TAG = "SelectorCleaner";

        @Override
        public void run() {
            String methodName = "run";

            //Aquire lock
            boolean interrupted = false;
            try {
                //Aquire lock
                interrupted = workerLock.tryAcquire(60, TimeUnit.SECONDS);

                //Only if lock acquired
                if (interrupted) {
                    //Backup selector
                    if (backupSelector != null) {
                        backupSelector.cleanup(keyLimit);
                    }

                    //Selectors
                    for (SelectorThread act : selectors) {
                        act.cleanup(keyLimit);
                    }
                } else {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(CLEANER_TAG, methodName, "WARNING: Unable to acquire lock for cleaning selectors.");
                    }
                }

            } catch (InterruptedException | IllegalArgumentException ex) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CLEANER_TAG, methodName, "ERROR: Unable to complete selector cleaning. " + ex);
                    logging.getInstance().perrStackTrace(CLEANER_TAG, methodName, ex);
                }
            } finally {
                //Release selector lock
                if (interrupted) {
                    workerLock.release();
                }
            }
        }
    }

    /**
     * Cancels and purges any earlier task before scheduling a new one, so only one cleaner stays
     * scheduled. Intervals below one minute are raised to one: 0 or 1 gives 60000 ms, and 5 gives
     * 300000 ms. The first run comes one interval after the call. The log reports the requested
     * value, not the clamped one.
     */
    public final void cleanupIntervalSet(long cleanupTaskFrequencyMinutes) {
        String methodName = "cleanupIntervalSet";

        //Check if not first time
        if (cleanupTask != null) {
            cleanupTask.cancel();
            int purged = timer.purge();
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(LOG_TAG, methodName, "Purged (" + purged + ") cancelled tasks from timer");
            }
        }

        //Update interval
        cleanupIntervalMillis = (cleanupTaskFrequencyMinutes > 1 ? cleanupTaskFrequencyMinutes : 1) * 60 * 1000;

        //Setup timer task
        cleanupTask = new SelectorCleaner();

        //Schedule cleaner thread
        timer.scheduleAtFixedRate(cleanupTask, cleanupIntervalMillis, cleanupIntervalMillis);

        //Log the new interval
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOG_TAG, methodName, "Cleanup interval task frequency set to:" + cleanupTaskFrequencyMinutes);
        }
    }

    /**
     * Takes the value as given, with no absolute value and no lock; the next scan in
     * getOpenSelector and the next cleaning use it.
     */
    public void setLimit(int newLimit) {

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(LOG_TAG, "setLimit", "Selectors key limit changed from: " + keyLimit + " to: " + newLimit);
        }

        keyLimit = newLimit;
    }

    /**
     * Waits at most 10 ms for the permit; if the permit is not obtained, the list comes back
     * empty. Otherwise it holds one task from getSnapshotTask per pooled selector, then one for
     * the backup if it exists.
     */
    public Collection<FutureTask<ChannelResult>> getStateFutures() {
        ArrayList<FutureTask<ChannelResult>> futures = new ArrayList<>();

        //Aquire the pool lock 10ms timeout
        boolean interrupted = false;
        try {
            interrupted = workerLock.tryAcquire(10, TimeUnit.MILLISECONDS);
            //Only if lock acquired
            if (interrupted) {

                //Work through all selectors
                selectors.forEach((sel) -> {
                    futures.add(sel.getSnapshotTask());
                });

                //Backup selector
                if (backupSelector != null) {
                    futures.add(backupSelector.getSnapshotTask());
                }

            }
        } catch (InterruptedException | IllegalArgumentException ex) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().perr(LOG_TAG, "getStateFutures", "ERROR: Trying to dump selector information." + ex);
            }
        } finally {
            //Release selector lock
            if (interrupted) {
                workerLock.release();
            }
        }

        return futures;
    }
}
