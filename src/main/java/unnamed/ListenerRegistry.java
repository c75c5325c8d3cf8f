/*
 * Fans metric records out to a list of listeners, with one lock guarding every add, remove, reset
 * and dispatch so that none of them overlap.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ListenerRegistry implements EventSink<MetricLogRecord> {
    /**
     * Duplicates are kept, so a listener added twice receives each record twice, and
     * removeListener drops only its first occurrence.
     */
    private final List<EventListener2> listeners = new ArrayList();
    private final ReentrantLock lock = new ReentrantLock();

    public void addListener(EventListener2 listener) {
        Lock lock = this.lock;
        lock.lock();
        try {
            this.listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }

    public void removeListener(EventListener2 listener) {
        Lock lock = this.lock;
        lock.lock();
        try {
            this.listeners.remove(listener);
        } finally {
            lock.unlock();
        }
    }

    public void resetAll() {
        Lock lock = this.lock;
        lock.lock();
        try {
            // Each listener is reset before the list is emptied, so afterwards the registry holds
            // no listeners at all.
            this.listeners.stream().forEach(EventListener2::reset);
            this.listeners.clear();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onResult(MetricLogRecord event) {
        Lock lock = this.lock;
        lock.lock();
        // The lock stays held while every listener runs, so a slow listener delays other threads
        // that add, remove or reset.
        try {
            this.listeners.stream().forEach(l -> {
                l.accept(event);
            });
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onDone() {
    }
}
