package unnamed;

import java.util.Collection;

/**
 * Interface defining contracts for accessing the status of a web rules list.
 */
public interface ListStatus {

    /**
     * @return the current state of the list
     */
    ListState getState();

    /**
     * Sets the state of the list.
     *
     * @param state the new state
     */
    void setState(ListState state);

    /**
     * @return the collection of errors that occurred while the list was loading
     */
    Collection<Throwable> getErrors();

    /**
     * @param error the new error to add
     */
    void addError(Throwable error);

    /**
     * Clears all the errors that occurred
     */
    void clearErrors();

    /**
     * Various states a list can be in.
     */
    enum ListState {
        /**
         * List is ready to be queried
         */
        READY,
        /**
         * There was an error initializing or loading the list
         */
        ERROR,
        /**
         * List is in the process of loading
         */
        LOADING,
        /**
         * List is in the process of being stopped
         */
        STOPPING,
        /**
         * List has stopped and is not in use
         */
        STOPPED,
        /**
         * AbstractWavecrestList.lookup serves real entries only in READY. In this state it returns
         * just the default entry.
         */
        READY_NO_CUST,
        /**
         * The list data was not found
         */
        ERROR_NOT_FOUND
    }
}
