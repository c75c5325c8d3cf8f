package unnamed;

/**
 * Gives the locations of the four record directories and their common base.
 */
public interface ReportPaths {
    /* Indicates where we will store report configurations as raw JSON strings */
    String getConfigsPath();

    /* Indicates where we will store report requests as raw JSON strings */
    String getRequestsPath();

    /* Indicates where we will store report results as raw JSON strings */
    String getResultsPath();

    /* Indicates where we will store report schedules as raw JSON strings */
    String getSchedPath();

    /* Indicates the base path of the system report storage */
    String getBasePath();
}
