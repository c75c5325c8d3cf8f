package unnamed;

import java.util.Optional;
import java.util.UUID;

/**
 * Base for sync operations: runs the work after a short delay and records when it has finished.
 */
public abstract class SyncOperationWorker implements PollingTask {
    private static final String LOG_NAME = "SyncOperationWorkerBase";

    /**
     * Volatile so that a value written by the worker thread is seen by other threads.
     */
    private volatile boolean finished = false;
    private final String workerId = UUID.randomUUID().toString();
    public final DeviceAddress context;
    public Optional<PairingCode> listener = Optional.empty();

    public SyncOperationWorker(DeviceAddress context) {
        this.context = context;
    }

    public abstract void doWork();

    /**
     * Sleeps 2 s first; an interrupt only shortens the wait and the work still runs. finished is
     * set only after doWork returns normally, so it stays false if doWork throws.
     */
    @Override
    public void run() {
        // Short delay before the work starts
        try {
            Thread.sleep(2000L);
        }
        catch (InterruptedException e) {
            // Ignore
        }

        //Do the actual work
        doWork();
        //Now that the work is compeleted, let everyone else know
        finished = true;
    }

    @Override
    public void configure(Optional<PairingCode> callback) {
        listener = callback;
    }

    @Override
    public boolean isRunning() {
        return !finished;
    }

    @Override
    public String getName() {
        return workerId;
    }
}
