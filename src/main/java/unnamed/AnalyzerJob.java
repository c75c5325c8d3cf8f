package unnamed;

import java.util.Collection;
import java.util.Optional;

import wc.reporter.parser.LogfileConfiguration;

/**
 * Common contract for analyzer jobs. getProgress counts up toward getTotal, and getResults is read
 * after performJob returns.
 */
public interface AnalyzerJob {

    void cancelJob();

    int getProgress();

    Optional<LogfileConfiguration> getConfiguration();

    /**
     * Gets a collection of all the results.
     *
     * @return a collection of all of the results.
     */
    Collection<LogfileJobTarget> getResults();

    int getTotal();

    boolean performJob();

    String getOwner();

    void setOwner(String owner);
}
