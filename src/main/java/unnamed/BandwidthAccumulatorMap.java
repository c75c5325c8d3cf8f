package unnamed;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import wc.utils.logging.logging;

/**
 * Process-wide singleton that sums transfer counts per device address. Every 60 seconds it adds a
 * snapshot of each address's totals to ServiceLocator.getProxyTargetHolder for that address. The first flush
 * runs as soon as the instance is built.
 */
public final class BandwidthAccumulatorMap {
    /** Name used for logging. */
    private static final String loggingName = "BandwidthAccumulatorMap";

    /**
     * Accumulates bandwidth counts.
     */
    private static class BandwidthCounters {
        /** The bandwidth counters. */
        public AtomicLong clientIn = new AtomicLong();
        public AtomicLong clientOut = new AtomicLong();
        public AtomicLong serverIn = new AtomicLong();
        public AtomicLong serverOut = new AtomicLong();

        /**
         * The four counters are updated one at a time, so a snapshot taken during an add can hold
         * part of one stats record.
         */
        public void add(StatsHolder stats) {
            clientIn.addAndGet(stats.getPrimaryValue());
            clientOut.addAndGet(stats.getSecondaryValue());
            serverIn.addAndGet(stats.getTertiaryValue());
            serverOut.addAndGet(stats.getQuaternaryValue());
        }

        public StatsHolder snapshot() {
            StatsHolder stats = new StatsHolder();
            stats.setPrimaryValue(clientIn.get());
            stats.setSecondaryValue(clientOut.get());
            stats.setTertiaryValue(serverIn.get());
            stats.setQuaternaryValue(serverOut.get());
            return stats;
        }

        @Override
        public String toString() {
            return "BandwidthDataAccumulator{" +
                    "clientIn=" + clientIn +
                    ", clientOut=" + clientOut +
                    ", serverIn=" + serverIn +
                    ", serverOut=" + serverOut +
                    '}';
        }
    }


    /**
     * Singleton instance of this class.
     */
    private static final BandwidthAccumulatorMap INSTANCE =
            new BandwidthAccumulatorMap();

    /**
     * The underlying map.
     */
    private ConcurrentMap<DeviceAddress, BandwidthCounters> accumulators;


    /**
     * Time interval in milliseconds between flushes.
     */
    private static final int FLUSH_INTERVAL_MS = 60000;

    /**
     * Timer object.
     */
    private Timer timer;

    /**
     * Lock held when adding elements to the map.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private BandwidthAccumulatorMap() {
        accumulators = new ConcurrentHashMap<DeviceAddress, BandwidthCounters>();
        startTimer();
    }

    /**
     * Singleton accessor method to return an
     * instance of this class.
     */
    public static BandwidthAccumulatorMap getInstance() {
        return INSTANCE;
    }

    /**
     * Records transfers per address. Thread-safe.
     */
    public void record(DeviceAddress address,
                                 StatsHolder stats) {
        // Addresses already present need only a lock-free read, and the lock is taken only to
        // create an entry. The second get inside the lock keeps two racing threads from each
        // putting a fresh counter and losing one thread's totals.
        BandwidthCounters counters = accumulators.get(address);

        if (null == counters) {
            lock.lock();
            try {
                counters = accumulators.get(address);
                if (null == counters) {
                    counters = new BandwidthCounters();
                    accumulators.put(address, counters);
                }

            } finally {
                lock.unlock();
            }
        }

        counters.add(stats);

    }

    /**
     * Starts the timer that is used to schedule the flushing of accumulated data
     */
    private void startTimer() {
        timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {

                // A TimerTask that throws cancels its Timer, so every exception is caught here to
                // keep later flushes running.
                try {
                    // Swap map
                    ConcurrentMap<DeviceAddress, BandwidthCounters> oldMap =
                            accumulators;
                    // Records made after the swap go to the new map and are flushed next interval.
                    // The 400 ms pause gives record calls that fetched a counter from the old map
                    // time to add before snapshots are taken.
                    accumulators =
                            new ConcurrentHashMap<DeviceAddress, BandwidthCounters>();

                    // Pause briefly before flushing
                    SystemUtils.sleepQuietly(400L);


                    // Flush each entry
                    for (Map.Entry<DeviceAddress, BandwidthCounters> entry : oldMap.entrySet()) {
                        // Caught per entry, so one failing address does not stop the rest being
                        // flushed.
                        try {
                            ServiceLocator.getProxyTargetHolder(entry.getKey()).setBandwidthUsage(
                                    entry.getValue().snapshot());
                        } catch (Exception x) {
                            if (DiagnosticLog.getInstance().isEnabled()) {
                                DiagnosticLog.getInstance().error(BandwidthAccumulatorMap.loggingName +
                                        "-TimerTask", "Run:" + entry.getKey().getSerialNumber(),
                                        "ERROR: Unhandled exception when updating bandwidth totals for (" +
                                                entry.getKey().getSerialNumber() + "). " + x);
                                DiagnosticLog.getInstance().logStackTrace(BandwidthAccumulatorMap.loggingName +
                                        "-TimerTask", "Run:" + entry.getKey().getSerialNumber(), x);
                            }
                            logging.getInstance().catStackTrace(BandwidthAccumulatorMap.loggingName +
                                    "-TimerTask", "Run:" + entry.getKey().getSerialNumber(), x);
                        }
                    }
                    // The old map is emptied after the loop, including entries whose flush threw.
                    oldMap.clear();


                } catch (Exception x) {
                    if (DiagnosticLog.getInstance().isEnabled()) {
                        DiagnosticLog.getInstance().error(BandwidthAccumulatorMap.loggingName +
                                "-TimerTask", "Run", "ERROR: Unhandled exception when updating bandwidth totals." + x);
                        DiagnosticLog.getInstance().logStackTrace(BandwidthAccumulatorMap.loggingName +
                                "-TimerTask", "Run", x);
                    }
                    logging.getInstance().catStackTrace(BandwidthAccumulatorMap.loggingName +
                            "-TimerTask", "Run", x);
                }
            }
        };
        // With delay 0 the first run starts immediately. Fixed rate keeps runs on a 60-second
        // schedule even if one starts late.
        timer.scheduleAtFixedRate(task, 0, FLUSH_INTERVAL_MS);
    }

    /**
     * Method that stops the timer that is used to schedule the flushing of
     * accumulated data.
     */
    public void stop() {
        // A cancelled Timer cannot be reused; restart builds a new one. Counts recorded after stop
        // stay in the map until a restart flushes them.
        timer.cancel();
    }

    /**
     * Method that restarts the timer that is used to schedule the flushing of
     * accumulated data
     */
    public void restart() {
        // The new task runs at once, so restart also flushes whatever built up while stopped.
        timer.cancel();
        startTimer();
    }

}
