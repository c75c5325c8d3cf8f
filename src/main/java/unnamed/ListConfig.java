package unnamed;

/**
 * Represents the configuration of a WebRules list.
 */
public interface ListConfig {

    /**
     * Identifies changes that invalidate the current list.
     */
    enum ConfigOption {

        /**
         * This is the only option a ProblemListener can receive.
         */
        EMBEDDED_URLS

    }

    /**
     * Listens for changes of the configuration that invalidate the current list.
     */
    interface ProblemListener {

        /**
         * Called by the config when the list should be reloaded.
         *
         * @param option        the change that caused the listener to be notified
         * @param entryProvider the id of the entryProvider that should be reloaded
         */
        void onProblem(ConfigOption option, String entryProvider);

    }

    /**
     * Returns the collection representing this list's config.
     *
     * @return the list configuration collection
     */
    TagIterable getEntries();

    /**
     * @return true if the list is enabled by the configuration
     */
    boolean isEnabled();

    /**
     * Get the directory path to the list location.
     *
     * @return the list path
     */
    String getPath();

    /**
     * Sets whether the corresponding list is enabled.
     *
     * @param enabled true to enable the list, false to disable it
     */
    void setEnabled(boolean enabled);

    /**
     * Adds a problem listener for this config.
     *
     * @param listener new listener
     */
    void addListener(ProblemListener listener);

    /**
     * Removes a problem listener for this config.
     *
     * @param listener removed listener
     */
    void removeListener(ProblemListener listener);

    /**
     * @return true if the list is hosted locally, false otherwise
     */
    boolean isLocal();

    /**
     * @return true if this includes the default list file
     */
    default boolean isIncludeDefaults() {
        // Implementations that do not override this report that no default list file is included.
        return false;
    }

    /**
     * @return true if the list's store is dropped when the list is released
     */
    boolean isRefreshable();

    /**
     * @return true if embedded URLs inside encoded URLs are used
     */
    default boolean usesEmbeddedUrls() {
        // Implementations that do not override this report that embedded URLs are not used.
        return false;
    }
}
