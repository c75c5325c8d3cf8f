package unnamed;

/**
 * A long running task that can be stopped and queried for whether it has
 * stopped.
 */
public interface StoppableTask extends Runnable {

    /**
     * Stops task from processing.
     */
    void stop();

    /**
     * Determines if a task has stopped.
     *
     * @return a boolean value indicating if a task has stopped processing.
     */
    boolean isStopped();
}
