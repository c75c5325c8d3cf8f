package unnamed;

/**
 * Used to notify of the start of an idle period on a working queue.
 *
 */
public interface IdleListener {

    /**
     * Executed when the queue drops into an idle state.
     */
    void onIdle();
}
