/*
 * Supplies the directories used for system report storage: a base path obtained once from
 * utilProductPaths for the name "system", and four subdirectories for configs, requests, results
 * and schedules. All paths are built in a static initializer when the class loads, so every
 * instance reports the same strings.
 */
package unnamed;

import java.io.File;

import wc.utils.utilProductPaths;

public final class DefaultReportPaths implements ReportPaths {
    private static final String SYSTEM_NAME = "system";

    private static final String CONFIGS_NAME  = "configs";
    private static final String REQUESTS_NAME = "requests";
    private static final String RESULTS_NAME  = "results";
    private static final String SCHED_NAME    = "sched";

    private static final String SYSTEM_REPORTS_PATH;
    private static final String CONFIGS_PATH;
    private static final String REQUESTS_PATH;
    private static final String RESULTS_PATH;
    private static final String SCHED_PATH;

    static {
        // Setup the paths
        SYSTEM_REPORTS_PATH = utilProductPaths.createReportsPath(SYSTEM_NAME);
        // Each child path is the base, then File.separator, then a fixed name; for a base B on a
        // Unix-like system, CONFIGS_PATH is B + "/" + "configs".
        CONFIGS_PATH        = SYSTEM_REPORTS_PATH + File.separator + CONFIGS_NAME;
        REQUESTS_PATH       = SYSTEM_REPORTS_PATH + File.separator + REQUESTS_NAME;
        RESULTS_PATH        = SYSTEM_REPORTS_PATH + File.separator + RESULTS_NAME;
        SCHED_PATH          = SYSTEM_REPORTS_PATH + File.separator + SCHED_NAME;
    }

    /**
     * Instance copies of the static paths; nothing in this class reassigns them, so each getter
     * returns the class-wide value.
     */
    private String basePath = SYSTEM_REPORTS_PATH;
    private String configsPath = CONFIGS_PATH;
    private String requestsPath = REQUESTS_PATH;
    private String resultsPath = RESULTS_PATH;
    private String schedPath = SCHED_PATH;

    @Override
    public String getBasePath() {
        return basePath;
    }

    @Override
    public String getConfigsPath() {
        return configsPath;
    }

    @Override
    public String getRequestsPath() {
        return requestsPath;
    }

    @Override
    public String getResultsPath() {
        return resultsPath;
    }

    @Override
    public String getSchedPath() {
        return schedPath;
    }
}
