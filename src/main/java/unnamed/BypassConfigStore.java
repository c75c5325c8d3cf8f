package unnamed;

import java.io.IOException;
import java.util.Collection;

/**
 * Persists bypass configs. DefaultBypassService reads them on start and reload, and writes them
 * after each change.
 */
public interface BypassConfigStore {

    /**
     * Writes all configs.
     * @param bypassConfigs the configs.
     * @throws IOException if an I/O error occurs.
     */
    void writeConfigs(Collection<BypassConfig> bypassConfigs) throws IOException;

    /**
     * Reads all configs.
     *
     * @return the configs.
     * @throws IOException if an I/O error occurs.
     */
    Collection<BypassConfig> readConfigs() throws IOException;
}
