package unnamed;

/**
 * Interface defining contracts for web rules list loaders.
 */
public interface ListLoader {
    /**
     * Loads the specified list.
     * @param entries the entries to load
     * @param lineHandler the line handler function
     * @param errorFunction the error handler
     * @param doneFunction callback for done
     * @return the status of the load
     */
    LoadStatus load(TagIterable entries, LineHandler lineHandler, ErrorHandler errorFunction, DoneCallback doneFunction);

    /**
     * Whether the list loader should stop parsing lines or carry on.
     */
    enum ResultAction {
        /**
         * ERROR tells the loader to stop parsing. CONTINUE tells it to keep reading lines.
         */
        ERROR,
        CONTINUE
    }
    /**
     * Status returned by the list loader load function
     */
    enum LoadStatus {
        /**
         * Loading the list went OK
         */
        OK,
        /**
         * An error occurred during loading the list
         */
        ERROR
    }
    /**
     * Handles lines read by the list loader.
     */
    interface LineHandler {
        /**
         * Handles a single loaded line
         *
         * @param context the context the line was read in
         * @param line     the line read
         * @return a result action
         */
        ResultAction handleLine(String context, String line);
    }

    /**
     * Receives errors raised during a load. The returned action decides whether the loader keeps
     * going.
     */
    interface ErrorHandler {
        /**
         * Passes in a throwable for an error
         *
         * @param error the error to set for this list
         * @return a result action to take
         */
        ResultAction handleError(Throwable error);
    }

    /**
     * Called when the list is loaded.
     */
    interface DoneCallback {
        /**
         * Called by the loader once the list has been loaded.
         */
        void onDone();
    }
}
