/*
 * Shared status holder made of a volatile state, which starts as READY and can be read or replaced
 * by any thread, and a list of errors guarded by a lock. getErrors returns a copy taken under the
 * lock, so callers can iterate it while other threads add or clear. State and errors are
 * independent; changing one never touches the other.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * General purpose parameter for tracking the state and communicating state
 * changes between asynchronous jobs running concurrent with each other as well
 * as the main thread.
 *
 */
public class ErrorTracker implements ListStatus {
    private final ReentrantLock lock = new ReentrantLock();
    private final List<Throwable> throwables = new ArrayList<>();
    /**
     * volatile makes a newly set state visible to other threads without the lock; there is no
     * compare-and-set, so when two threads set it, the later write wins.
     */
    private volatile ListStatus.ListState state = ListState.READY;

    public ErrorTracker() {
    }

    @Override
    public ListState getState() {
        return state;
    }

    @Override
    public void setState(ListState state) {
        this.state = state;
    }

    @Override
    public Collection<Throwable> getErrors() {
        final List<Throwable> copy = new ArrayList<>();
        final Lock lockRef = this.lock;
        lockRef.lock();
        try {
            copy.addAll(throwables);
        } finally {
            lockRef.unlock();
        }
        return copy;
    }

    @Override
    public void addError(Throwable ex) {
        final Lock lockRef = this.lock;
        lockRef.lock();
        try {
            throwables.add(ex);
        } finally {
            lockRef.unlock();
        }
    }

    @Override
    public void clearErrors() {
        final Lock lockRef = this.lock;
        lockRef.lock();
        try {
            throwables.clear();
        } finally {
            lockRef.unlock();
        }
    }
}
