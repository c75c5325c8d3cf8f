/*
 * Manages a pool of selector worker threads. getOpenSelector returns the first selector below the
 * key limit. If none is free, it starts a new worker while holding the single-permit workerLock,
 * and if that fails it falls back to one backup selector created on first need. A daemon timer
 * runs the cleaner at a fixed rate, taking the same lock before it calls cleanup on the backup and
 * every worker. getStateFutures also collects snapshot tasks under that lock. As a result,
 * creating workers, cleaning them and taking snapshots do not overlap.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import wc.utils.logging.logging;

public class ProxyConfig {

    /**
     * Periodic cleaner scheduled by setCleanupInterval. It waits up to 60 seconds for workerLock,
     * so it never cleans while a new worker is being added or while snapshots are being collected.
     */
    private class SelectorCleanerTask extends TimerTask {

        private static final String cleanerLoggingTag = "SelectorCleaner";
        
        @Override
        public void run() {
            String methodName = "run";
            
            boolean lockAttained = false;
            try {
                lockAttained = workerLock.tryAcquire(60, TimeUnit.SECONDS);
                if(lockAttained) {
                    if(backupSelector != null) backupSelector.cleanup();
                    // Holding workerLock is enough for this loop, because getOpenSelector adds to
                    // the list only while it holds the same lock.
                    for(SelectorRunnable selector : selectors) {
                        selector.cleanup();
                    }
                } else {
                    if(logging.getInstance().pmedReady()) logging.getInstance().pmed(cleanerLoggingTag,methodName,"WARNING: Unable to acquire lock for cleaning selectors.");
                } 
            } catch (InterruptedException | IllegalArgumentException ex) {
                if(logging.getInstance().perrReady()) {
                    logging.getInstance().perr(cleanerLoggingTag, methodName, "ERROR: Unable to complete selector cleaning. " + ex);
                    logging.getInstance().perrStackTrace(cleanerLoggingTag, methodName, ex);
                } // if
            } finally {
                // The permit is released only if it was taken, so a timed-out attempt does not add
                // an extra permit.
                if(lockAttained) workerLock.release();
            } // try
        }
    }

    private static String loggingTag = "ProxyServerWorkerThreadPool";
    /**
     * Maximum key count for each selector before a new one is needed. The constructor stores the
     * absolute value, while setKeyLimit stores the value as given.
     */
    public int keyLimit;
    /**
     * Held in milliseconds: minutes multiplied by 60000, with a minimum of one minute.
     */
    public long cleanupInterval;
    /**
     * Idle timeout in milliseconds given to every worker created from now on and pushed to
     * existing ones by setExpirationInterval.
     */
    public long expirationInterval;
    public final ArrayList<SelectorRunnable> selectors = new ArrayList<>();
    public SelectorRunnable backupSelector = null;
    private Timer cleanupTimer = null;
    private TimerTask cleanupTask = null;
    /**
     * One permit, which serialises worker creation, cleaning and snapshot collection.
     */
    public final TrackingSemaphore workerLock = new TrackingSemaphore(1);

    public ProxyConfig(int keyLimit,int cleanupMinutes, long expiratiomMillisecs) {
        this.keyLimit = Math.abs(keyLimit);
        // A daemon timer, so the cleanup thread does not keep the JVM running.
        this.cleanupTimer = new Timer(true);
        this.setCleanupInterval((long)cleanupMinutes);
        // At construction no selectors exist yet, so this only stores the value that later workers
        // receive.
        this.setExpirationInterval(expiratiomMillisecs);
    } // Constructor

    
    public ConnectionManager getOpenSelector() {
        String methodName = "getOpenSelector";
        
        ConnectionManager selector = null;
        // Find a selector that is still below the key limit.
        synchronized (this.selectors) {
            for (SelectorRunnable w : this.selectors) {
                // The first selector below the limit wins. With a limit of 100 and counts 100 and
                // 42, the second is returned.
                if (w.getKeyCount() < this.keyLimit) {
                    selector = w;
                    break;
                } // if
            } // for
        } // synchronized

        if (selector == null) {
            boolean lockAttained = false;
            try {
                // we will want to make sure no one else tries to do the same as us
                lockAttained = this.workerLock.tryAcquire(10, TimeUnit.MILLISECONDS);
                if(lockAttained) {
                    // there is no existing thread so start a new one and return it
                    SelectorRunnable thread = new SelectorRunnable();
                    thread.setIdleTimeout(this.expirationInterval);
                    Thread s = new Thread(thread);
                    // A default thread name such as "Thread-3" becomes "ProxySelectorThread-3".
                    s.setName("ProxySelectorThread" + s.getName().substring(s.getName().indexOf('-')));
                    s.start();
                    synchronized (this.selectors) { this.selectors.add(thread); }
                    selector = thread;
                } else {
                    if(logging.getInstance().pproxyReady()) logging.getInstance().pproxy(loggingTag, methodName, "Worker lock not acquired.");
                }
            } catch (InterruptedException | IllegalArgumentException ex) {
                if(logging.getInstance().pproxyReady()) logging.getInstance().pproxy(loggingTag, methodName, "ERROR: While starting new worker thread." + ex);
            } finally {
                if(lockAttained) this.workerLock.release();
                // selector is still null here when the lock was not obtained or the wait was
                // interrupted.
                if (selector == null) {
                    // use the backup, somethings going wrong
                    if(logging.getInstance().pproxyReady()) logging.getInstance().pproxy(loggingTag, methodName, "ERROR: Unable to find worker thread, using backup.");
                    // just in case we havent started one yet
                    if (backupSelector == null) {
                        // The backup is created once and reused on every later fallback. Its idle
                        // timeout is taken from cleanupInterval.
                        backupSelector = new SelectorRunnable();
                        backupSelector.setIdleTimeout(this.cleanupInterval);
                        Thread syst = new Thread(backupSelector);
                        syst.start();
                    } // if
                    selector = backupSelector;
                    if(logging.getInstance().pproxyReady()) logging.getInstance().pproxy(loggingTag, methodName, "Backup Selector has (" + selector.getKeyCount() + ") keys!");
                } // if
            } // try
        } // if

        return selector;
    }

    public final void setCleanupInterval(long minutes) {
        String method = "cleanupIntervalSet";;
        
        // The earlier task is cancelled and purged from the timer, so only one cleaner stays
        // scheduled after each call.
        if (this.cleanupTask != null) {
            this.cleanupTask.cancel();
            int purged = this.cleanupTimer.purge();
            if(logging.getInstance().pmedReady()) logging.getInstance().pmed(loggingTag, method, "Purged (" + purged + ") cancelled tasks from timer");
        } // if
        // Values below 1 are raised to 1 minute: 0 gives 60000 ms, and 5 gives 300000 ms.
        this.cleanupInterval = (minutes > 1l ? minutes : 1l) * 60000l;
        this.cleanupTask = new SelectorCleanerTask();
        // The first run happens one full interval after scheduling, and later runs repeat at that
        // fixed rate.
        this.cleanupTimer.scheduleAtFixedRate(cleanupTask, this.cleanupInterval, this.cleanupInterval);
        if(logging.getInstance().pminReady()) logging.getInstance().pmin(loggingTag, method, "Cleanup interval task frequency set to:" + minutes);
    }// cleanupIntervalSet

    
    public final void setExpirationInterval(long milliDuration) {
        String method = "expirationIntervalSet";;
        
        this.expirationInterval = milliDuration;
        // The new timeout goes to existing workers and the backup. Workers started later read
        // expirationInterval when they are created.
        this.selectors.stream().forEach((selector) -> selector.setIdleTimeout(milliDuration) );
        if(this.backupSelector != null) this.backupSelector.setIdleTimeout(milliDuration);
        if(logging.getInstance().pminReady()) logging.getInstance().pmin(loggingTag, method, "Expiration interval task frequency set to:" + milliDuration);
    }// setExpirationInterval
    
    public void setKeyLimit(int keyLimit) {
        if(logging.getInstance().pminReady()) logging.getInstance().pmin(loggingTag, "setLimit", "Selectors key limit changed from: " + this.keyLimit + " to: " + keyLimit);
        // Only later searches in getOpenSelector use the new limit; selectors that are already
        // over it are not affected.
        this.keyLimit = keyLimit;
    }// setKeyLimit
    
    /**
     * Returns one snapshot task per worker, plus one for the backup if it exists. If the lock
     * cannot be taken within 10 ms, the list is returned empty.
     */
    public Collection<FutureTask<ChannelResult>> getStateFutures() {
        ArrayList<FutureTask<ChannelResult>> selectorFutures = new ArrayList<>();
        boolean lockAttained = false;
        try {
            lockAttained = this.workerLock.tryAcquire(10, TimeUnit.MILLISECONDS);
            if(lockAttained) {
                this.selectors.forEach((selector) -> {selectorFutures.add(selector.getSnapshotTask());});
                if(this.backupSelector != null) selectorFutures.add(this.backupSelector.getSnapshotTask());
            } // if 
        }catch (InterruptedException | IllegalArgumentException ex) {
            if(logging.getInstance().pproxyReady()) logging.getInstance().perr(loggingTag, "getStateFutures", "ERROR: Trying to dump selector information." + ex);
        } finally {
            if(lockAttained) this.workerLock.release();
        } // try
        return selectorFutures;
    }

} // class ProxyConfig
