/*
 * Dispatches queued work to subscribers on the thread that runs it. Each loop pass first wakes
 * awaitWork callers, fetches requests into workQueue, and for every pending request offers its job
 * to each subscription whose task set contains the request's task. A request leaves the queue when
 * nobody subscribes or at least one subscriber accepts; its completion is then signalled and its
 * job finished. stop() ends the loop after the current pass, and awaitStop callers are then woken.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import wc.utils.logging.logging;

public class MessageBroker implements Runnable {
    private static final String logSource = "BrokerThread";
    private final BrokerWorkQueue workQueue;
    /**
     * Volatile so stop() called from another thread is seen at the next loop check.
     */
    private volatile boolean running = true;
    /**
     * Guarded by subscriptionsLock, since HashSet itself is not thread-safe.
     */
    private final Set<BrokerSubscription> subscriptions = new HashSet<>();
    private final Object workMonitor = new Object();
    private final Object stopMonitor = new Object();
    private final ReentrantLock subscriptionsLock = new ReentrantLock();

    public MessageBroker(BrokerWorkQueue workQueue) {
        this.workQueue = workQueue;
    }

    @Override
    public void run() {
        final String methodName = "run";
        Thread.currentThread().setName("BrokerServiceThread-" + Thread.currentThread().getId());
        while (running) {
            // Wakes threads blocked in awaitWork at the start of every pass, before requests are
            // fetched.
            synchronized (workMonitor) {
                workMonitor.notifyAll();
            }
            try {
                workQueue.fetchRequests();
            } catch (InterruptedException e) {
                continue;
            }
            workQueue.getPending().stream().map(req -> {
                try {
                    Set<BrokerSubscription> subscribers = this.subscriptionsFor(req.getTask());
                    // reduce consumes every mapped value, so addJob runs on each matching
                    // subscriber; e.g. with A rejecting and B accepting, both receive the job and
                    // the request is removed. With no subscriber it is removed at once; if every
                    // subscriber rejects, it stays in workQueue.
                    if (subscribers.isEmpty() || subscribers.stream()
                            .map(sp -> sp.addJob(req.getJob()))
                            .reduce(false, (x, y) -> x || y)) {
                        workQueue.removeRequest(req);
                    }
                    // Signalled whether or not the request was removed.
                    req.getCompletion().signal();
                } catch (Exception e) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perr(logSource, methodName, "I caught a potentially fatal error, but am resuming");
                        logging.getInstance().perrStackTrace(logSource, methodName, e);
                        if (e.getCause() != null) {
                            logging.getInstance().perrStackTrace(logSource, methodName + ":cause", e.getCause());
                        }
                    }
                    logging.getInstance().catStackTrace(logSource, methodName, e);
                    if (e.getCause() != null) {
                        logging.getInstance().catStackTrace(logSource, methodName + ":cause", e.getCause());
                    }
                }
                // Returned even after an error, so finish runs for every pending request.
                return req;
            }).forEach(req -> {
                req.getJob().finish();
            });
        }
        // Only threads already waiting in awaitStop are woken; nothing notifies stopMonitor after
        // this.
        synchronized (stopMonitor) {
            stopMonitor.notifyAll();
        }
    }

    public void stop() {
        this.running = false;
    }

    public void addSubscription(BrokerSubscription subscription) {
        subscriptionsLock.lock();
        try {
            subscriptions.add(subscription);
        } finally {
            subscriptionsLock.unlock();
        }
    }

    public void removeSubscription(BrokerSubscription subscription) {
        subscriptionsLock.lock();
        try {
            subscriptions.remove(subscription);
        } finally {
            subscriptionsLock.unlock();
        }
    }

    /**
     * Returns a new set built under the lock, so addJob calls run without holding it, and adds or
     * removals made meanwhile do not change this pass.
     */
    private Set<BrokerSubscription> subscriptionsFor(BrokerTask task) {
        subscriptionsLock.lock();
        try {
            return subscriptions.stream()
                    .filter(subscription -> {
                        return subscription.getTasks().contains(task);
                    })
                    .collect(Collectors.toSet());
        } finally {
            subscriptionsLock.unlock();
        }
    }

    /**
     * Returns on the next notifyAll in run, a spurious wakeup or an interrupt, which is swallowed;
     * a pass that began before the wait started is not seen.
     */
    public void awaitWork() {
        synchronized (workMonitor) {
            try {
                workMonitor.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public void awaitStop() {
        synchronized (stopMonitor) {
            try {
                stopMonitor.wait();
            } catch (InterruptedException e) {
            }
        }
    }
}
