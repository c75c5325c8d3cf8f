/*
 * Ordered registry of cleanup tasks held in a thread-safe deque. registerFirst puts a task at the
 * head and register appends it at the tail, and runAll runs the tasks from head to tail. Running
 * never removes a task, so calling runAll or clear twice runs every task twice. A separate list of
 * string consumers can be added to concurrently.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.Consumer;

/**
 * The Class ShutdownHookRegistry. Holds cleanup tasks and runs them in order.
 *
 */
public class ShutdownHookRegistry {

    /**
     * A cleanup task.
     */
    public interface ShutdownTask {
        void run();
    }

    /**
     * Name of the component.
     */
    private static final String SHUTDOWN_WRAPPER_NAME = "ShutdownWrapper";

    /**
     * The tasks waiting to be executed.
     */
    private final LinkedBlockingDeque<ShutdownTask> tasks = new LinkedBlockingDeque<>();

    /**
     * Register first. the task will be the first run.
     *
     * @param task the task
     */
    public void registerFirst(ShutdownTask task) {
        // Registering A first and then B this way runs B before A.
        tasks.addFirst(task);
    }

    /**
     * Register. the task will be appended to the queue
     *
     * @param task the task
     */
    public void register(ShutdownTask task) {
        // add throws IllegalStateException only if the deque is full; it is created unbounded.
        tasks.add(task);
    }

    /**
     * Unregister a task.
     *
     * @param task the task
     */
    public void unregister(ShutdownTask task) {
        // Removes only the first entry equal to the task, so a task registered twice still runs
        // once more.
        tasks.remove(task);
    }

    /**
     * Run all tasks registered.
     */
    public void runAll() {
        tasks.stream().forEach((task) -> {
            // Exceptions are not caught, so one throwing task stops every task after it.
            task.run();
        });
    }

    /**
     * Listeners told of a new log directory.
     */
    private final CopyOnWriteArrayList<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<String> listener) {
        listeners.add(listener);
    }

    /**
     * Runs all registered tasks, as at shutdown.
     */
    public void clear() {
        // Runs the tasks but leaves them registered; the deque is not emptied.
        runAll();
    }
}
