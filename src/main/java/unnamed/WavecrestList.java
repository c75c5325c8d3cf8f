package unnamed;

import java.util.Map;

/**
 * A list of web rules that can be looked up by domain.
 */
public interface WavecrestList {
    /**
     * Sets the fallback below this list that should serve as a secondary data source
     *
     * @param fallback The {@link WavecrestList} to use as a fallback
     */
    void setFallback(WavecrestList fallback);

    /**
     * Clears the fallback for this list
     */
    void clearFallback();

    /**
     * Finds the first entry this domain applies to.
     * @param domain is the domain to search for
     * @return the List Entry for this domain
     */
    ListEntry<?> firstMatch(String domain);

    /**
     * Finds the entries this domain applies to.
     * @param domain is the domain to search for
     * @return the List Entries for this domain
     */
    Map<Integer, ListEntry<?>> lookup(String domain);

    /**
     * Loads the list using the supplied configuration.
     * @param config configuration settings
     */
    void load(ListConfig config);

    /**
     * Closes the list.
     */
    void stop();

    /**
     * Refresh this list using the given config.
     *
     * @param config config to use for load
     */
    void refresh(ListConfig config);
}
