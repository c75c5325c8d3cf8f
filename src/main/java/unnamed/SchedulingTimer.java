package unnamed;

import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A wrapper around {@link Timer} that allows recurring task scheduling and spawning threads to run.
 */
public class SchedulingTimer {
    private final ConcurrentHashMap<String, TimerTask2> tasks = new ConcurrentHashMap<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Timer timer = new Timer();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(10);

    public ScheduledExecutorService getExecutor() { return this.executor; }

    /**
     * Registers a task with this timer, starts it to run on its scheduled schedule.
     * @param task - the task to schedule.
     */
    public void schedule(TimerTask2 task) {
        // Names are unique keys: a second task with a taken name throws before anything is
        // scheduled.
        if(tasks.containsKey(task.getName())) {
            throw new IllegalArgumentException("This SchedulingTask is alrady registered with this SchedulingTimer");
        }

        tasks.putIfAbsent(task.getName(), task);

        // A TimerTask can be scheduled only once; the Timer rejects one already scheduled or
        // cancelled.
        timer.scheduleAtFixedRate(task, task.getFirstDate(), task.getRepeatDelay());
    }

    public void cancelTask(TimerTask2 task) {
        // Cancels without removing the name, so that name cannot be registered again until
        // unregister is called.
        task.cancel();
    }

    public void unregister(String taskName) {
        final TimerTask2 timedTask = tasks.remove(taskName);

        if(timedTask != null) {
            timedTask.cancel();
        }
    }

    public void shutdown() {
        this.timer.cancel();
        // Tasks queued but never started are printed.
        this.executor.shutdownNow().stream().forEach(r -> System.out.println("Unable to shutdown : " + r.toString()));
    }
}
