/*
 * Buffers packets handed to accept in a bounded queue and delivers them, one at a time, on a
 * single worker thread to every registered packet listener. The worker polls with a one-minute
 * timeout and, whenever a poll comes back empty, calls every idle listener instead. Callers
 * construct the queue, register listeners, call start, feed packets through accept, and finally
 * call shutdown. shutdown clears the running flag, interrupts the worker and waits up to two
 * seconds for the worker's finally block to signal the shared condition. Packets offered before
 * the worker has set running, or after shutdown, are discarded.
 */
package unnamed;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread safe "packet" queue.
 */
public class PacketHandlerQueue<T> implements PacketListener<T>, Runnable {

    private static final String TAG = "PacketHandlerQueueDecorator";
    private final Set<PacketListener> packetListeners;
    private final Set<IdleListener> idleListeners;
    private final ArrayBlockingQueue<T> queue;
    /**
     * Written by the worker in run and by shutdown on another thread, and read by accept on
     * producer threads, hence volatile.
     */
    private volatile boolean running;
    private final Thread thread;
    private final ReentrantLock lock;
    private final Condition shutdownCondition;

    public PacketHandlerQueue(final int queueSize) {

        // Callbacks
        this.packetListeners = Collections.synchronizedSet(new HashSet<>());
        this.idleListeners = Collections.synchronizedSet(new HashSet<>());

        // State
        this.running = false;

        // Threading
        this.lock = new ReentrantLock();
        this.shutdownCondition = this.lock.newCondition();
        // The worker runs this object's own run method; a Thread can be started only once, so
        // start can succeed only once per instance.
        this.thread = new Thread(this);
        this.queue = new ArrayBlockingQueue<>(queueSize);
    }

    @Override
    public void accept(T packet) {
        if (running) {
            // When the queue is full the packet is dropped silently rather than blocking the
            // producer or throwing.
            if (this.queue.remainingCapacity() > 0) {
                this.queue.add(packet);
            }
        }
    }

    public void start() {
        this.thread.start();
    }

    /**
     * Try and stop.
     */
    public void shutdown() {

        String methodName = "shutdownQueue";

        this.running = false;

        // Interrupting breaks the worker out of its timed poll with InterruptedException, so it
        // need not wait out the one-minute timeout before noticing that running is false.
        this.thread.interrupt();

        final Lock lock = this.lock;
        lock.lock();
        try {
            // Returns when the worker signals from its finally block or after two seconds,
            // whichever comes first.
            this.shutdownCondition.await(2, TimeUnit.SECONDS);

        } catch (InterruptedException e) {
            if (AppLogger.getInstance().isErrorReady()) {
                AppLogger.getInstance().logError(TAG, methodName, e);
            }
        } finally {
            lock.unlock();
        }

        if (AppLogger.getInstance().isInfoReady()) {
            AppLogger.getInstance().logInfo(TAG, methodName, String.format("%s shutdownQueue complete.", TAG));
        }
    }

    public void addPacketListener(final PacketListener packetListener) {
        this.packetListeners.add(packetListener);
    }

    public void removePacketListener(final PacketListener packetListener) {
        this.packetListeners.remove(packetListener);
    }

    public void clearPacketListeners() {
        this.packetListeners.clear();
    }

    public void addIdleListener(final IdleListener idleListener) {
        this.idleListeners.add(idleListener);
    }

    public void removeIdleListener(final IdleListener idleListener) {
        this.idleListeners.remove(idleListener);
    }

    public void clearIdleListeners() {
        this.idleListeners.clear();
    }

    private void signalWaiters() {

        final Lock lock = this.lock;
        lock.lock();
        try {
            this.shutdownCondition.signalAll();

        } finally {
            lock.unlock();
        }
    }

    @Override
    public void run() {

        String methodName = "run";

        try {

            this.running = true;

            ErrorReporter.getInstance().log("PacketHandlerQueueDecorator", ErrorReporter.LogLevel2.DEBUG, String.format("%s polling queue for packets", this.hashCode()));

            while (true) {

                T packet = this.queue.poll(1, TimeUnit.MINUTES);
                if (null == packet) {
                    /* Packet is null, thus the thread is idle */
                    final Set<IdleListener> idleSnapshot;
                    // A synchronizedSet must be locked by hand while iterating; copying under the
                    // lock lets listeners run without holding it, so they can add or remove
                    // listeners without a ConcurrentModificationException.
                    synchronized (this.idleListeners) {
                        idleSnapshot = new HashSet<>(this.idleListeners);
                    }
                    idleSnapshot.stream().forEach(idleListener -> idleListener.onIdle());
                } else {
                    final Set<PacketListener> packetSnapshot;
                    synchronized (this.packetListeners) {
                        packetSnapshot = new HashSet<>(this.packetListeners);
                    }
                    packetSnapshot.stream().forEach(packetListener -> packetListener.accept(packet));
                }

                // Checked after dispatch, so a packet already taken from the queue is still
                // delivered before the loop exits.
                if (!this.running) {
                    break;
                }

            }

        } catch (InterruptedException e) {
            if (AppLogger.getInstance().isInfoReady()) {
                AppLogger.getInstance().logInfo(TAG, methodName, String.format("Interrupt while waiting for packet queue. %s", e));
            }

        } finally {

            signalWaiters();

            if (AppLogger.getInstance().isInfoReady()) {
                AppLogger.getInstance().logInfo(TAG, methodName, String.format("Queue shutdown complete"));
            }

            ErrorReporter.getInstance().log("PacketHandlerQueueDecorator", ErrorReporter.LogLevel2.DEBUG, String.format("%s stopped polling queue for packets", this.hashCode()));
        }
    }
}
